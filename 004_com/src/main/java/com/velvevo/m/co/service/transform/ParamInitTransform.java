package com.velvevo.m.co.service.transform;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.co.transform.HTransformParams;

import javax.servlet.http.HttpServletRequest;

public class ParamInitTransform extends HInitParams {
	public HTransformParams fTransformParams = null;

	
  @Override
  public void initDialogFromServlet(IHDialog pTarget, HttpServletRequest pReq, String pDefaultCharEncodingURI) throws Exception {
    fTransformParams = HTransformParams.hNewParamsTransformByQueryString(pReq.getQueryString(), "UTF-8");
  }
  
  
}
