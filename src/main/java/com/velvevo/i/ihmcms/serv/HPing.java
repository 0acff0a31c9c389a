/*
 * Replies to any request with status 200 and the body "ok", without reading the request or the
 * dialog.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HPing extends HServletBase {

  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
    pResp.setStatus(HttpServletResponse.SC_OK);
    pResp.getOutputStream().print("ok");
  }

}
