/*
 * Sets only the UTF-8 XML content type header and writes no body, so each request handled here
 * gets an empty response.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet placeholder pour l'écriture de servlet.
 */
public class HExemple extends HServletBase {

  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception{
    pResp.addHeader("Content-Type","text/xml; charset=UTF-8");
  }
}
