package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Method;

/**
 * Object corresponding to a page 
 * 
 */
public class WObjectPage  extends WObjectContainer implements IWKspPage {
	
    public WObjectPage() {
		super();
		/*
		 * Chargement des méthodes de la classe. Les méthodes qui débutent par un z
		 * sont chargées automatiquement dans la library courant de la page.
		 */
		HKspLibrary lLib = null;
		// getDeclaredMethods only sees methods of the concrete subclass, not inherited ones;
		// method order is unspecified.
		Method[] lMethodes = getClass().getDeclaredMethods();
		for(int i=0; i<lMethodes.length; i++) {
		    if(lMethodes[i].getName().startsWith("z")) {
		    	if(lLib == null) {
		    		// The overlay is created only once and only if a z method exists, so pages
		    		// without any keep the shared library.
		    		lLib = hOverlayLibrary();
		    	}
				try {
					// The "z" prefix is stripped: zHeader is called in the page as <%Header%>.
					lLib.hAddObjectInstance(lMethodes[i].getName().substring(1), new WObjectMethodPage(lMethodes[i]));
				} catch (Exception e) {
		    		HLogMgr.hPublishException(e);
				}
		    }
		}
	}

	/**
	 * @return Page parent
	 */
	public IWKspPage hGetParentPage() {
		return this;
	}

	/**
	 * 
	 * @see com.velvevo.s.fw.ksp.WObject#wGetObject(com.velvevo.s.fw.ksp.HKspContextPage, java.lang.Object)
	 */
	public Object wGetObject(HKspContextPage pAPageContext, Object pName) {
		Object lObject = null;
		if (fParent != null) {
			lObject = fParent.wGetObject(pAPageContext, pName);
		} else if (pName instanceof String) {
			lObject = pAPageContext.hGetUserVars().hGetVarIgnoreCase((String)pName);
		}
		return lObject;
	}
}
