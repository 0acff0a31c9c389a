/*
 * Starts a servlet engine. It initialises the application from the arguments with a SAX handler,
 * takes the first engine registered with HServletEngineMgr, optionally overrides its port from the
 * second argument, and serves in the current thread before exiting the JVM.
 */
package com.velvevo.c.chain2;

import com.velvevo.c.co.servlets.HInitAppScenariSaxHandler;
import com.velvevo.c.fw.main.EMainModelXml;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.se.HServletEngine;
import com.velvevo.s.se.HServletEngineMgr;

import java.util.Iterator;

/**
 * Lance un moteur de servlet scénari.
 */
public class EChain2Main extends EMainModelXml {
	
	/**
	 * Assigned in main before hGo runs, so it refers to the running instance during initialisation
	 * and serving.
	 */
	public static EChain2Main sSingleton = null;
	public HServletEngine fServletEngine = null;

	public static  void main(String[] pArgs) {
		sSingleton = new EChain2Main();
		sSingleton.hGo(pArgs);
	}
	
	public void hGo(String[] pArgs) {
		try {
			super.hInit(pArgs, new HInitAppScenariSaxHandler());
			Iterator vIt = HServletEngineMgr.hGet().hGetServletEngines();
			if (!vIt.hasNext()) {
				throw HLogMgr.hNewException("Aucun moteur de servlet n'a été initialisé.");			}
			fServletEngine = (HServletEngine)vIt.next();
			
			// Modification du port en fonction d'un param
			if (pArgs.length >= 2) {
				// A non-numeric or non-positive second argument leaves the configured port. For
				// example, "8080" sets 8080, while "abc" or "0" changes nothing.
				int vPort = -1;
				try{
					vPort = Integer.parseInt(pArgs[1]);
				}
				catch(Exception e){}
				if(vPort > 0){
					fServletEngine.hSetPort(vPort);
				}
			}
			
			fServletEngine.hStartAndServeInCurrentThread();
		} catch (Throwable e) {
			HLogMgr.hPublishException(e) ;
			e.printStackTrace();
		}
		// Reached both after serving returns and after a logged Throwable, so the process exits
		// with status 0 in either case.
		System.exit(0);
	}
}
