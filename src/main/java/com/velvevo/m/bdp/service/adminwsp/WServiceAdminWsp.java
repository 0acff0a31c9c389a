/*
 * Performs the same cached repository lookup as the other admin services, with the code held as
 * IServiceData. HServiceLoaderAdminWsp writes the code field while reading the definition, and
 * HSDialogAdminWsp calls hGetRepository in each of its four actions.
 */
package com.velvevo.m.bdp.service.adminwsp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.fw.log.HLogMgr;

public class WServiceAdminWsp extends WService{

	protected IServiceData fCodeServiceRepos = IServiceData.NULL;

	/**
	 * Transient cache, so it is null after deserialization and the next hGetRepository call
	 * resolves it again.
	 */
	protected transient IHRepository fRepos = null;

	private static final long serialVersionUID = -1L;
	
	@Override
	public final IWSDialog hNewDialog() {
		return new HSDialogAdminWsp(this);
	}
	
	/**
	 * @param pCodeServiceRepos . Le code du service repository.
	 */
	public final void xSetCodeServiceRepository(IServiceData pCodeServiceRepos) throws Exception{
	  fCodeServiceRepos = pCodeServiceRepos;
	}

	/**
	 * The dialog passed on the first call decides the code used from then on. Every exception from
	 * resolving or casting is rethrown with the code in its message.
	 */
	public final IHRepository hGetRepository(IHDialog pDialog) throws Exception{
		if(fRepos == null){
			String vCode = null;
			try{
				vCode = fCodeServiceRepos.hGetValue(pDialog, this, null);
				fRepos = ((WServiceRepos)hGetUnivers().hGetService(vCode)).hGetRepository();
			} catch (Exception e){
				throw (Exception)HLogMgr.hAddMessage(e, "Le code de service '"+vCode+"' défini dans "+this+" n'est pas du type '"+WServiceRepos.class.getName()+"'.");
			}
			if(fRepos == null){
				throw HLogMgr.hNewException("Le service de code '"+vCode+"' défini dans "+this+" n'existe pas dans cet univers.");
			}
		}
		return fRepos;
	}
}
