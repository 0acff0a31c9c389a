/*
 * Creates the prescription tab dialogs and supplies the repository that they take workspaces from.
 * The repository is found from a configured service code that must name a WServiceRepos in the
 * universe; it is cached after the first lookup that succeeds.
 */
package com.velvevo.m.bdp.service.tabpresc;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceTabPresc extends WService {
	protected IServiceData fCodeServiceRepos = IServiceData.NULL;
	/**
	 * Transient, so after deserialization it is null again and is looked up anew on the next call.
	 */
	protected transient IHRepository fRepos = null;

	private static final long serialVersionUID = -918628364422195778L;

	@Override
	public final IWSDialog hNewDialog() {
		return new HSDialogTabPresc(this);
	}

	/**
	 * Any exception while resolving the code or casting the service is rethrown with a message
	 * naming the code. A null repository raises its own error, and nothing is cached in either
	 * case.
	 */
	public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
		String vCode = null;
		if(fRepos == null) {
			try {
				vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
				fRepos = ((WServiceRepos) hGetUnivers().hGetService(vCode)).hGetRepository();
			} catch (Exception e) {
				throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '"+vCode+"' défini dans "+this+" n'est pas du type '"+WServiceRepos.class.getName()+"'.");
			}
			if(fRepos == null) {
				throw HLogMgr.hNewException("Le service de code '"+vCode+"' défini dans "+this+" n'existe pas dans cet univers.");
			}
		}
		return fRepos;
	}
	
	public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception {
		fCodeServiceRepos = pCodeServiceRepos;
	}

}
