/*
 * Loads a properties object by calling a public static method named in the loader parameters, with
 * that object as its sole argument. The method is looked up against the class registered for the
 * object's type code. The loader is recorded on the object at the given level only if nothing is
 * thrown.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.reflect.HClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class HLoaderFromStaticMethod extends HPropertiesLoaderAbstract{


  public static final String LOADER_CODE="Static method";

  public final String hGetLoaderCode() {
    return LOADER_CODE;
  }


  @SuppressWarnings("unchecked")
  public final void hLoad(IHProperties aProperties, int aLevel) throws Exception {
    Class[] lParams={HPropertiesMgr.hGetPropertiesClass(aProperties.hGetTypeCode())};
    Object[] lArgs={aProperties};
    try{
      // fParameters holds "fully.qualified.ClassName.staticMethodName"
      int lLastDot=fParameters.lastIndexOf('.');
      // For "a.b.C.init" this splits into class "a.b.C" and method "init". With no dot nothing
      // runs, yet the loader is still recorded.
      if(lLastDot>=0){
        String lClass=fParameters.substring(0,lLastDot);
        String lMethod=fParameters.substring(lLastDot+1);
        Class lClassR=new HClassLoader().hGetClass(lClass);
        Method lMethodM=lClassR.getMethod(lMethod,lParams);
        try{
          lMethodM.invoke(null,lArgs);
        }catch(InvocationTargetException e){
          HLogMgr.hAddMessage(e.getTargetException(),"Error during execution of the method '"+fParameters+"'");
          throw (Exception)e.getTargetException();
        }
      }
    }catch(Exception e){
      HLogMgr.hAddMessage(e,"Load properties "+aProperties.hGetCode()+" from static method '"+fParameters+"' failed.");
      throw e;
    }
    aProperties.hSetLoader(this,aLevel);
  }

}
