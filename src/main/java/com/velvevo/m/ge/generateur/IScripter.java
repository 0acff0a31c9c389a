package com.velvevo.m.ge.generateur;

/**
 * Support du langage de scripts passée en paramètre du générateur
 */
public interface IScripter {
  
  /**
   * Each method appends its script text to pRet; none of the shown implementations clear it.
   */
  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception;

  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception;
  
  public void quit(StringBuffer pRet) throws Exception;
  
  public void goHome(StringBuffer pRet) throws Exception;
  
  public void init(IGenerator pGenerator) throws Exception;
  
}
