/*
 * Loads a properties object by calling a public static method named in the loader parameters as a
 * class name and a method name joined by a final dot. The properties object is passed as the only
 * argument, and the parameter is typed as the class registered for its type code. Failures are
 * logged and rethrown. After the try block, whether or not a method ran, the loader records itself
 * on the properties at the given level.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HLoaderFromStaticMethod extends HPropertiesLoaderAbstract {
	
	public static final String LOADER_CODE = "Static method" ;
  
  /* Accessors */
  public final String hGetLoaderCode() {
    return LOADER_CODE;
  }
  
  /* Methods */
  public final void hLoad(IHProperties pProperties, int pLevel) throws Exception {
    Method lMethod = null ;
    Object lResult = null ;
    Class[] lParamTypes = new Class[] {HPropertiesMgr.hGetPropertiesClass(pProperties.hGetTypeCode())} ;
    Object[] lObject = new Object[] {pProperties} ;
    try {
    	// The split is at the last dot, so "a.b.C.init" gives class "a.b.C" and method "init".
    	// With no dot, nothing is invoked.
    	int lDef = fParameters.lastIndexOf('.') ;
    	if(lDef >= 0) {
    		Class lClass = new HClassLoader().hGetClass(fParameters.substring(0, lDef)) ;
	      lMethod = lClass.getMethod(fParameters.substring(lDef + 1), lParamTypes);
	      try {
					//Exécuter la méthode
					lResult = lMethod.invoke(null, lObject);
				} catch (InvocationTargetException e) {
					HLogMgr.hAddMessage(e.getTargetException(), "Error during execution of the method '" + fParameters + "'");
					// Rethrows the exception raised inside the static method rather than the
					// reflection wrapper.
					throw (Exception) e.getTargetException() ;
				}
    	}
    } catch (Exception e) {
      HLogMgr.hAddMessage(e, "Load properties " + pProperties.hGetCode() + " from static method '" + fParameters + "' failed.") ;
      throw e;
    }
    pProperties.hSetLoader(this, pLevel);
  }
}
