/*
 * Drives the home pages. Each action either fills this dialog with the repository, an optional
 * workspace and the page to show, or hands over to a dialog of another service whose code is
 * configured on the WServiceHomeBdp. Page paths come from the service configuration, with a
 * built-in default for each home action. The getters and the two hIs...Defined checks expose the
 * outcome to the page that renders it.
 */
package com.velvevo.m.bdp.service.homebdp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.HSDialog;

public class HSDialogHomeBdp extends HSDialog {

	public static final String CDACTION_ROOT = "Root";
	public static final String CDACTION_HOME_WSP = "HomeWsp";
	public static final String CDACTION_HOME_REPOS = "HomeRepos";
	public static final String CDACTION_HOME_ADMIN = "HomeAdmin";
	public static final String CDACTION_NAV_ADMIN = "NavAdmin";
	public static final String CDACTION_VIEW_OBJECT = "ViewObject";
	public static final String CDACTION_VIEW_OBJECT_INPOPUP = "ViewObjectPopUp";

	public static String sPageResultatRoot = "/serv/homebdp/root.jsp";
	public static String sPageResultatHomeWsp = "/serv/homebdp/homewsp.jsp";
	public static String sPageResultatHomeRepos = "/serv/homebdp/homerepos.jsp";
	public static String sPageResultatHomeAdmin = "/serv/homebdp/homeadmin.jsp";

	/**
	 * Null until xExecute runs one of the four home actions; delegated actions leave it unset
	 * because they return another dialog.
	 */
	protected String fPageResultat = null;
	protected IHRepository fRepository = null;
	protected IHWorkspace fWorkspace = null;

	public HSDialogHomeBdp(WServiceHomeBdp pService){
		super(pService);
	}

	public final Object hGetPageResultat(){
		return fPageResultat;
	}

	public final IHWorkspace hGetWorkspace(){
		return fWorkspace;
	}
	
	/**
	 * Méthode utilisé dans la page d'accueil pour savoir s'il faut imprimer le menu admin. 
	 * @return vrai si un nav-admin est défini, faux, sinon.
	 */
	public boolean hIsServiceNavigAdminDefined(){
		// Compares by identity with the IServiceData.NULL default, so any configured value, even an
		// empty one, counts as defined.
		return ((WServiceHomeBdp)fService).hGetCodeServiceNavigAdmin()!=IServiceData.NULL;
	}
	
	/**
	 * Applies the same identity test as the nav-admin check, here to the search service code.
	 */
	public boolean hIsServiceSearchDefined(){
		return ((WServiceHomeBdp)fService).hGetCodeServiceSearch()!=IServiceData.NULL;
	}

	public final IHRepository hGetRepository(){
		return fRepository;
	}

	@Override
	protected final String wGetDefaultCdAction() {
		return CDACTION_ROOT;
	}

	@Override
	protected final IHDialog xExecute() throws Exception {
		IHDialog vResult = this;
		String vCdAction = hGetCdAction();
		if(CDACTION_ROOT.equals(vCdAction)){
			fRepository = ((WServiceHomeBdp)fService).hGetRepository(this);
			// Only an empty string selects the built-in default. For example, if the root page
			// resolves to "", the page becomes /serv/homebdp/root.jsp; a configured path is kept
			// as given.
			fPageResultat = ((WServiceHomeBdp)fService).hGetPageResultRoot().hGetValue(this, this, null);
			if("".equals(fPageResultat)){
				fPageResultat = sPageResultatRoot;
			}
		} else if(CDACTION_HOME_WSP.equals(vCdAction)){
			fRepository = ((WServiceHomeBdp)fService).hGetRepository(this);
			// The request parameter is taken as the workspace code, so "w1" loads workspace "w1".
			fWorkspace = fRepository.hGetWorkspace(hGetParam(), false);
			fPageResultat = ((WServiceHomeBdp)fService).hGetPageResultHomeWsp().hGetValue(this, this, null);
			if("".equals(fPageResultat)){
				fPageResultat = sPageResultatHomeWsp;
			}
		} else if(CDACTION_HOME_REPOS.equals(vCdAction)){
			fRepository = ((WServiceHomeBdp)fService).hGetRepository(this);
			fPageResultat = ((WServiceHomeBdp)fService).hGetPageResultHomeRepos().hGetValue(this, this, null);
			if("".equals(fPageResultat)){
				fPageResultat = sPageResultatHomeRepos;
			}
		} else if(CDACTION_HOME_ADMIN.equals(vCdAction)){
			fRepository = ((WServiceHomeBdp)fService).hGetRepository(this);
			fPageResultat = ((WServiceHomeBdp)fService).hGetPageResultHomeAdmin().hGetValue(this, this, null);
			if("".equals(fPageResultat)){
				fPageResultat = sPageResultatHomeAdmin;
			}
		} else if(CDACTION_NAV_ADMIN.equals(vCdAction)){
			// Builds a dialog of the service named by the configured nav-admin code and passes
			// this dialog's parameter on; that dialog, not this one, is returned.
			vResult = hGetUnivers().hGetService(((WServiceHomeBdp)fService).hGetCodeServiceNavigAdmin().hGetValue(this, this, null)).hNewDialog(this);
			vResult.hSetParam(hGetParam());
		} else if(CDACTION_VIEW_OBJECT.equals(vCdAction)){
			vResult = hGetUnivers().hGetService(((WServiceHomeBdp)fService).hGetCodeServiceViewObject().hGetValue(this, this, null)).hNewDialog(this);
			vResult.hSetParam(hGetParam());
		} else if(CDACTION_VIEW_OBJECT_INPOPUP.equals(vCdAction)){
			vResult = hGetUnivers().hGetService(((WServiceHomeBdp)fService).hGetCodeServiceViewObject().hGetValue(this, this, null)).hNewDialog(this);
			// Makes the same hand-over as ViewObject, but sets the target dialog's action to
			// ShowPopup before the parameter is passed.
			vResult.hSetCdAction("ShowPopup");
			vResult.hSetParam(hGetParam());
		} else {
			// Any other action is handed to the base dialog.
			vResult = super.xExecute();
		}		
		return vResult;
	}
}
