/*
 * Creates HSDialogAdminUser dialogs. It can also resolve and cache the repository of another
 * service, named by a configurable code.
 */
package com.velvevo.m.bdp.service.adminuser;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceAdminUser extends WService {

	/**
	 * Stays IServiceData.NULL until xSetCodeServiceRepository sets it.
	 */
	protected IServiceData fCodeServiceRepos = IServiceData.NULL;

	protected transient IHRepository fRepos = null;

	public WServiceAdminUser() {
		super();
	}

	public final IWSDialog hNewDialog() {
		return new HSDialogAdminUser(this);
	}

	public final void xSetCodeServiceRepository(IServiceData pServiceData) throws Exception {
		fCodeServiceRepos = pServiceData;
	}

	/**
	 * On the first call the code is evaluated against the calling dialog, the named service is
	 * cast to WServiceRepos, and its repository is cached. Failures are rethrown with a message
	 * added, and a null repository raises a new exception. Later calls skip the lookup, so the
	 * dialog only matters the first time.
	 */
	public final IHRepository hGetRepository(IHDialog pDialog) throws Exception {
		if (fRepos == null) {
			String lCodeService = null;
			try {
				lCodeService = fCodeServiceRepos.getString(pDialog, this, null);
				WServiceRepos lServiceRepos = (WServiceRepos) hGetUnivers().hGetService(lCodeService);
				fRepos = lServiceRepos.hGetRepository();
			} catch (Exception pE) {
				throw (Exception) HLogMgr.hAddMessage(pE, "Le code de service '" + lCodeService + "' défini dans " + this + " n'est pas du type '" + WServiceRepos.class.getName()
						+ "'.");
			}
			if (fRepos == null) {
				throw HLogMgr.hNewException("Le service de code '" + lCodeService + "' défini dans " + this + " n'existe pas dans cet univers.");
			}
		}
		return fRepos;
	}

	private static final long	serialVersionUID	= -1L;
}
