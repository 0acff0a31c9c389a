/*
 * Test servlet that, on init, stores a new chrono tree in the static HKsp.sChronoProceed slot and
 * answers each request by writing "OK" 10000 times to the response.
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

public class ETest extends EServletModelXml {

	public String getServletInfo() {
		return("Chrono management test - version 1");
	}
	
	/**
	 * Init de la servlet : on initialise l'application
	 */
	public void init(ServletConfig pConfig)	throws ServletException {
		super.init(pConfig);
		// On active l'arbre des chronos
		try {
			// The field is static, so this assignment replaces the chrono instance seen by every
			// reader of HKsp.sChronoProceed.
			HKsp.sChronoProceed = new HChrono();
		} catch (Throwable e1) {
			// A failure here is only published to the log manager, so init still completes after
			// super.init.
			HLogMgr.hPublishException(e1);
		}
	}

	protected HInitAppSaxHandler wGetInitAppSaxHandler() {
		return null;
	}

	@Override
	public void xService(HttpServletRequest pReq, HttpServletResponse pRes) throws Exception {
		// Each pass fetches the output stream again and println adds a line terminator, giving
		// 10000 "OK" lines.
		for (int i=0;i<10000;i++)
			pRes.getOutputStream().println("OK");
	}
}
