/*
 * A servlet built on EServletModelXml that, during init, stores a new HChrono in the static
 * HKsp.sChronoProceed and answers each request by writing "OK" ten thousand times to the response
 * output stream.
 */
package com.velvevo.c.fw.test;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.ksp.HKsp;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ETest extends EServletModelXml{

  public String getServletInfo(){
    return "Chrono management test - version 1";
  }
  
  public void init(ServletConfig pConfig) throws ServletException{
    // The base init runs first, so the XML init application has already been attempted before the
    // chrono is set; a failure creating it is published and not rethrown.
    super.init(pConfig);
    try{
      HKsp.sChronoProceed = new HChrono();
    } catch (Throwable th) {
    	HLogMgr.hPublishException(th);
    }
  }
  
  protected HInitAppSaxHandler wGetInitAppSaxHandler(){
    return null;
  }

	public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
		for (int i=0;i<10000;i++)
			pResponse.getOutputStream().println("OK");
	}

}
