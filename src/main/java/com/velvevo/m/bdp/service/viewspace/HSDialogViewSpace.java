/*
 * Dialog for the viewspace service that handles two extra actions, Resume (the default) and Ref,
 * and passes any other action to the parent dialog. For these two actions the parameter is split
 * into a workspace prefix and a space path. The workspace is then fetched from the service's
 * repository and the user's Read right is checked. getDialogResult picks the JSP page, or a 403
 * result when no workspace was kept.
 */
package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.service.HSDialog;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.List;

public class HSDialogViewSpace extends HSDialog {

	// Liste des actions possibles supplémentaires
	public static final String CDACTION_RESUME = "Resume";
	public static final String CDACTION_REF = "Ref";
	

	public static String sPageResultatResume = "/serv/viewspace_resume.jsp";
	public static String sPageResultatRef = "/serv/viewspace_ref.jsp";

	protected IHWorkspace fWorkspace = null;
	protected String fUri = null;
	protected String fSpace = null;
	protected String fUriPrefix = null;
	protected int fNbItems = 0;
	protected int fNbSpaces = 0;
	
	protected List fPointers = null;
	protected List fPointeds = null;
	
	public HSDialogViewSpace(WServiceViewSpace pService) {
		super(pService);
	}

	protected final String wGetDefaultCdAction(){
		return CDACTION_RESUME;
	}
	
	protected final IHDialog xExecute() throws Exception {
		IHDialog lReturn = this;
		String lAction =hGetCdAction();
		if (lAction.equals(CDACTION_RESUME) || lAction.equals(CDACTION_REF)) {
			String lParam = hGetParam();
			// Example: param "wsA/docs/x" gives prefix "wsA" and space "docs/x". With no slash, or
			// a slash in first position, no workspace is fetched here.
			int lIndex = lParam.indexOf('/');
			fUri = lParam;
			if (lIndex > 0) {
				fUriPrefix = lParam.substring(0, lIndex);
				fWorkspace = ((WServiceViewSpace) fService).hGetRepository(this).getWsp(fUriPrefix, true);
			}
			if (fWorkspace == null) {
				throw LogMgr.newException("Le workspace '" + fUriPrefix + "' est inconnu.");
			}
			if (!fWorkspace.hCheckRight(hGetUser(), "Read")) {
				// Clearing the workspace makes getDialogResult answer 403 instead of a page.
				fWorkspace = null;
				return lReturn;
			}
			fSpace = lParam.substring(lIndex + 1);
			if (lAction.equals(CDACTION_RESUME)) {
			}
		}else{
			lReturn = super.xExecute();
		}
		return lReturn;
	}
	
	public final String hGetUriPrefix(){
		return fUriPrefix;
	}
	
	public final String hGetSpace(){
		return fSpace;
	}
	
	public final String hGetUri(){
		return fUri;
	}
	
	public final IHWorkspace hGetWorkspace(){
		return fWorkspace;
	}
	
	public final List hGetPointers() { return fPointers; }
	
	public final List hGetPointeds() { return fPointeds; }
	

	public final Object getDialogResult(IExecFrame pAppCfxt) {
		if (fWorkspace == null) {
			// 403 : acces interdit
			return new WResultatError(403);
		}
		// Semicolons around each code make the search match whole codes only, so "Re" is not found
		// inside ";Resume;".
		String lActionsSup =";"+CDACTION_RESUME+";"+CDACTION_REF+";";
		if (lActionsSup.indexOf(";"+hGetCdAction()+";") >= 0) {
			if (hGetCdAction().equals(CDACTION_REF)) {
				return sPageResultatRef;
			} else {
				return sPageResultatResume;
			}
		}
		return sPageResultatResume;
	}
	
	
}
