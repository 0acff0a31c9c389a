/*
 * Builds a framework dialog from an HTTP request, once for an agent and once for a service, by the
 * same steps. It creates the dialog and attaches a fresh interactive context that carries the
 * user. Unless the dialog's servlet initializer claims full control, it fills the action code and
 * parameter from the request. Finally that initializer, if any, completes the setup.
 */
package com.velvevo.i.ihmcms;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.context.HContextInteractif;
import com.velvevo.m.co.dialog.IHInitParamsServlet;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.user.IWUser;

import javax.servlet.http.HttpServletRequest;

public class ZConnecteur implements IWConnecteurHttpServlet {
  /**
   * Request parameter names read below; a missing parameter sets null on the dialog.
   */
  public static final String PARAM_PARAM = "param";
  public static final String PARAM_CDACTION = "cdaction";
  
  public IWADialog hCreateDialogFromServlet(IWAgent pAgt, IWUser pUser, HttpServletRequest pHttpServletRequest) throws Exception {
    IWADialog lDialog = pAgt.hNewDialog();
    HContextInteractif lContext = new HContextInteractif();
    lDialog.hSetContext(lContext);
    lContext.wSetUser(pUser);
    IHInitParamsServlet lInitParamsServlet = (IHInitParamsServlet) lDialog.hGetParamsInitializer(IHInitParamsServlet.class);
    // The default reading runs when there is no initializer or the initializer does not manage the
    // request entirely. It runs before the initializer, which may overwrite these values.
    if (lInitParamsServlet == null || !lInitParamsServlet.hIsInitFromServletTotalManage()) {
      String lCdAction = pHttpServletRequest.getParameter(PARAM_CDACTION);
      lDialog.hSetCdAction(lCdAction);
      String lParam = pHttpServletRequest.getParameter(PARAM_PARAM);
      lDialog.hSetParam(lParam);
    }
    if (lInitParamsServlet != null) {
      // The agent path has no service type, so null is passed.
      lInitParamsServlet.hInitFromServlet(lDialog, pHttpServletRequest, null);
    }
    return lDialog;
  }
  
  public IWSDialog hCreateDialogFromServlet(IWService pService, IWUser pUser, HttpServletRequest pHttpServletRequest, String pCdTypeService) throws Exception {
    IWSDialog lDialog = pService.hNewDialog();
    HContextInteractif lContext = new HContextInteractif();
    lDialog.hSetContext(lContext);
    lContext.wSetUser(pUser);
    IHInitParamsServlet lInitParamsServlet = (IHInitParamsServlet) lDialog.hGetParamsInitializer(IHInitParamsServlet.class);
    if (lInitParamsServlet == null || !lInitParamsServlet.hIsInitFromServletTotalManage()) {
      String lCdAction = pHttpServletRequest.getParameter(PARAM_CDACTION);
      lDialog.hSetCdAction(lCdAction);
      String lParam = pHttpServletRequest.getParameter(PARAM_PARAM);
      lDialog.hSetParam(lParam);
    }
    if (lInitParamsServlet != null) {
      // Same steps as the agent overload, except that the caller's service type code reaches the
      // initializer.
      lInitParamsServlet.hInitFromServlet(lDialog, pHttpServletRequest, pCdTypeService);
    }
    return lDialog;
  }
  
}
