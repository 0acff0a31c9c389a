package com.velvevo.m.co.service.transform;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.transform.HTransformParams;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class ParamInitTransform extends HInitParams {
	public HTransformParams fTransformParams = null;
	/** La source à transformer : le corps de la requête (null sans corps). */
	public InputStream fSrc = null;
	/** Le type mime de la source (Content-Type de la requête). */
	public String fSrcContentType = null;

	
  @Override
  public void initDialogFromServlet(IHDialog pTarget, HttpServletRequest pReq, String pDefaultCharEncodingURI) throws Exception {
    // Transform parameters come from the query string, decoded as UTF-8, because the body carries
    // the source.
    fTransformParams = HTransformParams.hNewParamsTransformByQueryString(pReq.getQueryString(), "UTF-8");
    // A chunked body has a content length of -1, so Transfer-Encoding is checked as well to keep
    // it.
    if (pReq.getContentLength() > 0 || pReq.getHeader("Transfer-Encoding") != null) {
      fSrc = pReq.getInputStream();
      fSrcContentType = pReq.getContentType();
    }
  }
  
  
}
