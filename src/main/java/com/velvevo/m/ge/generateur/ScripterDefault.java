/*
 * Minimal IScripter: loadPage appends only the destination URL, loadUrl appends the given URL,
 * quit and goHome append nothing, and init just keeps the generator.
 */
package com.velvevo.m.ge.generateur;

public class ScripterDefault implements IScripter {

  protected IGenerator fGenerator = null;

  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception {
    pRet.append(pDynamicFile.getDestUrl());
  }

  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception {
    pRet.append(pUrl);
  }

  public void quit(StringBuffer pRet) throws Exception {

  }
  
  public void goHome(StringBuffer pRet) throws Exception {

  }

  public void init(IGenerator pGenerator) throws Exception {
    fGenerator = pGenerator;
  }

}
