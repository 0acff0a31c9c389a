/*
 * Answers with a no-cache redirect to the home service, passing as parameter p a nested window
 * description whose inner frame opens the homebdp service with action ViewObject for wsp/bdp on
 * the ongResume tab.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HContextExecHttpServlet;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatRedirect implements IHPageResultatServlet {


  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    pResponse.addHeader("Cache-Control", "no-cache");
    pResponse.addHeader("Expires", "0");
    
    String vUriObject = "wsp/bdp";

    // On construit l'url de redirection vers l'application
    HContextExecHttpServlet vCtx = pDialog.hGetUnivers().hGetContextExecHttpServlet();
    String vUrlAccueil = vCtx.hBuildUrlAbsService(pDialog.hGetUnivers().hGetServiceAccueil());
    String vUrlHomeBdp = vCtx.hBuildUrlAbsService(pDialog.hGetUnivers().hGetService("homebdp"));
    
    String vParam = "{fChildDefWin:{fChildDefWin:{fWinName:'oFrmWork',fUrl:'" + vUrlHomeBdp + "?cdaction=ViewObject&param=" + vUriObject + "',tab:'ongResume'},fWinName:'frmRoot',fUrl:'" + vUrlHomeBdp + "'}}";
    // The description is URL-encoded in UTF-8 so its quotes, braces and embedded URLs travel as
    // one query value.
    String vUrl = vUrlAccueil+"?p="+URLEncoder.encode(vParam,"UTF-8");
    pResponse.sendRedirect(vUrl);
  }

}
