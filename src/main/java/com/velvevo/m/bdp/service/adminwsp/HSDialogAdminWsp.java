/*
 * Runs the workspace administration actions of a dialog: display, create, update and drop. Each of
 * these first gets the repository from its WServiceAdminWsp, then sets the current workspace and
 * the result page that the getters expose. Create, Update and Drop switch to the reload page.
 * Create and Update take their values from the HParamEntreeAdminWsp that hGetParamsInitializer
 * hands out.
 */
package com.velvevo.m.bdp.service.adminwsp;

import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.ora.HRepository;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;

import java.util.ArrayList;
import java.util.List;

public class HSDialogAdminWsp extends HSDialog {
	public static final String CDACTION_DISP = "Display";
	public static final String CDACTION_CREATE = "Create";
	public static final String CDACTION_UPDATE = "Update";
	public static final String CDACTION_DROP = "Drop";

	public static String sPageResultat = "/serv/adminwsp.jsp";
	public static String sPageResultatReload = "/serv/adminwspreload.jsp";

	protected String fPageResultat = sPageResultat;
	protected IHRepository fRepository = null;
	protected IHWorkspace fWorkspace = null;
	protected List fListWsp = null;
	protected HParamEntreeAdminWsp fParamEntree = null;

	public HSDialogAdminWsp(WServiceAdminWsp pService){
		super(pService);
		fParamEntree = new HParamEntreeAdminWsp();
	}

	public final Object hGetPageResultat(){
		return fPageResultat;
	}

	public final IHWorkspace hGetWorkspace(){
		return fWorkspace;
	}
	
	/**
	 * The list is built on the first call and then cached for the dialog. The repository fills it
	 * with workspace codes, and each code is then replaced in place by its workspace object.
	 * fRepository must be set before this is called.
	 */
	public final List hGetListWsp() throws Exception{
		if(fListWsp==null){
			fListWsp = new ArrayList();
			fRepository.hListWorkspaces(fListWsp);
			String vCdWsp;
			for (int i=0;i<fListWsp.size(); i++){
				vCdWsp = (String)fListWsp.get(i);
				fListWsp.set(i, fRepository.hGetWorkspace(vCdWsp, false));
			}
		}
		return fListWsp;
	}
	
	public final IHRepository hGetRepository(){
		return fRepository;
	}
	

	@Override
	protected final String wGetDefaultCdAction() {
		return CDACTION_DISP;
	}

	@Override
	protected final IHDialog xExecute() throws Exception {
		IHDialog vResult = this;
		String vCdAction = hGetCdAction();
		if(CDACTION_DISP.equals(vCdAction)){
			fRepository = ((WServiceAdminWsp)fService).hGetRepository(this);
			String vCdWsp = hGetParam();
			// A null or empty parameter skips the lookup. For example, with parameter "w1"
			// workspace "w1" is fetched; if that yields null, the first listed workspace is used,
			// or none when the list is empty.
			if(vCdWsp!=null && vCdWsp.length()>0){
				fWorkspace = fRepository.hGetWorkspace(vCdWsp, false);
			}
			if(fWorkspace==null){
				List vListWsp = hGetListWsp(); 
				if(vListWsp.size()>0){
					fWorkspace = (IHWorkspace)vListWsp.get(0);
				}
			}
		} else if(CDACTION_CREATE.equals(vCdAction)){
			fRepository = ((WServiceAdminWsp)fService).hGetRepository(this);
			((HRepository) fRepository).hCreateWorkspace(hGetParam(), null, fParamEntree.fTitle, fParamEntree.fDescription, fParamEntree.fUseHistory, fParamEntree.fRevalOnSsChange);
			fWorkspace = fRepository.hGetWorkspace(hGetParam(), false);
			fPageResultat = sPageResultatReload;
		} else if(CDACTION_UPDATE.equals(vCdAction)){
			fRepository = ((WServiceAdminWsp)fService).hGetRepository(this);
			((HRepository) fRepository).hUpdateWorkspace(hGetParam(), null, fParamEntree.fTitle, fParamEntree.fDescription, fParamEntree.fUseHistory, fParamEntree.fRevalOnSsChange);
			fWorkspace = fRepository.hGetWorkspace(hGetParam(), false);
			fPageResultat = sPageResultatReload;
		} else if(CDACTION_DROP.equals(vCdAction)){
			fRepository = ((WServiceAdminWsp)fService).hGetRepository(this);
			((HRepository) fRepository).hDropWorkspace(hGetParam(), null);
			// After the drop, the first listed workspace becomes current; with an empty list it
			// stays as it was.
			List vListWsp = hGetListWsp();
			fPageResultat = sPageResultatReload;
			if(vListWsp.size()>0){
				fWorkspace = (IHWorkspace)vListWsp.get(0);
			}
		} else {
			vResult = super.xExecute();
		}		
		return vResult;
	}
	
	/**
	 * Returns the same parameter holder whatever class is requested.
	 */
	public Object hGetParamsInitializer(Class pClass){
		return fParamEntree;
	}

}
