/*
 * Runs the two view-space actions of a service dialog. The request parameter holds a workspace
 * prefix and a space path, and xExecute resolves the workspace through the owning
 * WServiceViewSpace repository. It then either counts the space's items and sub-spaces, or
 * collects item definitions through pointer and pointed requests into two sorted lists. Results
 * stay in fields that the result page reads through the getters, and hGetPageResultat picks that
 * page from the action code. Any other action code is handed to the parent dialog.
 */
package com.velvevo.m.bdp.service.viewspace;

import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHReqItemBySpace;
import com.velvevo.m.bdp.item.IHReqItemPointed;
import com.velvevo.m.bdp.item.IHReqItemPointer;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HSDialogViewSpace extends HSDialog {

  public static final String CDACTION_RESUME = "Resume";
  public static final String CDACTION_REF = "Ref";

  /**
   * These page paths are static and not final, so assigning one changes the result page for every
   * dialog of this class.
   */
  public static String sPageResultatResume = "/serv/viewspace_resume.jsp";
  public static String sPageResultatRef = "/serv/viewspace_ref.jsp";

  protected IHWorkspace fWorkspace = null;
  protected String fUri = null;
  protected String fSpace = null;
  protected String fUriPrefix = null;
  protected int fNbItems = 0;
  protected int fNbSpaces = 0;
  /**
   * Both lists stay null unless the Ref action has run; the Resume action only sets the two
   * counters.
   */
  protected List fPointers = null;
  protected List fPointeds = null;

  public HSDialogViewSpace(WServiceViewSpace pService) {
    super(pService);
  }

  @Override
  public final Object hGetPageResultat() {
    // Any code other than Ref gets the resume page, including codes that xExecute delegated to the
    // parent.
    if (hGetCdAction().equals(CDACTION_REF)) {
      return sPageResultatRef;
    } else {
      return sPageResultatResume;
    }
  }

  public final String hGetUriPrefix() {
    return fUriPrefix;
  }

  public final String hGetSpace() {
    return fSpace;
  }

  public final String hGetUri() {
    return fUri;
  }

  public final IHWorkspace hGetWorkspace() {
    return fWorkspace;
  }

  public final int hGetNbItems() {
    return fNbItems;
  }

  public final int hGetNbSpaces() {
    return fNbSpaces;
  }

  public final List hGetPointers() {
    return fPointers;
  }

  public final List hGetPointeds() {
    return fPointeds;
  }

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_RESUME;
  }

  /**
   * Execute l'action en fonction du paramètre cdAction.<br/>
   * Les actions possibles sont :<br/>
   * <ul>
   * <li><b>Resume</b> : compte les Items et les sous-espaces de l'espace.</li>
   * <li><b>Ref</b> : liste les Items pointeurs et pointés de l'espace.</li>
   * </ul>
   * Les autres actions sont déléguées à la classe parente.
   */
  @Override
  protected final IHDialog xExecute() throws Exception {
    IHDialog retDlg = this;
    String cdAction = hGetCdAction();
    if (!cdAction.equals(CDACTION_RESUME) && !cdAction.equals(CDACTION_REF)) {
      retDlg = super.xExecute();
    } else {
      String uri = hGetParam();
      // Example: "docs/a/b" gives pos 4, so the prefix is "docs" and the space is "a/b".
      int pos = uri.indexOf('/');
      fUri = uri;
      if (pos > 0) {
        fUriPrefix = uri.substring(0, pos);
        fWorkspace = ((WServiceViewSpace)fService).hGetRepository(this).hGetWorkspace(fUriPrefix, true);
        if (fWorkspace == null) throw HLogMgr.hNewException("Le workspace '" + fUriPrefix + "' est inconnu.");
      }
      // When the parameter has no prefix (no slash, or a leading slash), the call fails here
      // unless fWorkspace already holds a workspace.
      if (fWorkspace == null) throw HLogMgr.hNewException("Aucun workspace n'est précisé dans '" + uri + "'.");
      // With no slash, pos is -1 and the whole parameter becomes the space.
      fSpace = uri.substring(pos + 1);
      if (cdAction.equals(CDACTION_RESUME)) {
        IHReqItemBySpace vReq = (IHReqItemBySpace)fWorkspace.hGetRepository().hCreateReqItem(IHReqItemBySpace.class);
        vReq.hSetValues(fSpace, false);
        fNbItems = fWorkspace.hCountItems(vReq, null);
        // The list is only a receiver; only the count returned by hListSpaces is kept.
        List spaces = new ArrayList();
        fNbSpaces = fWorkspace.hListSpaces(spaces, fSpace, null);
      } else {
        fPointers = new ArrayList();
        IHReqItemPointer req = (IHReqItemPointer)fWorkspace.hGetRepository().hCreateReqItem(IHReqItemPointer.class);
        // If the repository creates no request of this type, the list stays empty but not null, so
        // the page can still iterate it.
        if (req != null) {
          // Both passes, with 1 and then 2, add to the same list, which is sorted once after both
          // have run.
          req.hSetValues(1, fSpace, null);
          fWorkspace.hListItemDefs(fPointers, req, null);
          req.hSetValues(2, fSpace, null);
          fWorkspace.hListItemDefs(fPointers, req, null);
          Collections.sort(fPointers, HItemDef.sComparSpaceCode);
        }
        fPointeds = new ArrayList();
        IHReqItemPointed reqItempInfos = (IHReqItemPointed)fWorkspace.hGetRepository().hCreateReqItem(IHReqItemPointed.class);
        if (reqItempInfos != null) {
          reqItempInfos.hSetValues(1, fSpace, null);
          fWorkspace.hListItemDefs(fPointeds, reqItempInfos, null);
          reqItempInfos.hSetValues(2, fSpace, null);
          fWorkspace.hListItemDefs(fPointeds, reqItempInfos, null);
          Collections.sort(fPointeds, HItemDef.sComparSpaceCode);
        }
      }
    }
    return retDlg;
  }

}
