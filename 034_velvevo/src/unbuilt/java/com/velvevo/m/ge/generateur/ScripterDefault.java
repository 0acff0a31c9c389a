/*
 * Implements IScripter as plain text appended to the caller's buffer: page and URL loads write the
 * bare URL, while quit and goHome write nothing.
 */
package com.velvevo.m.ge.generateur;

public class ScripterDefault implements IScripter {
  protected IGenerator fGenerator = null;

  public void loadPage(StringBuffer pBuf, IDynamicFile pDoc) throws Exception {
    // The destination URL is written exactly as returned, including any leading slash.
    String vUrl = pDoc.getDestUrl();
    pBuf.append(vUrl);
  }

  public void loadUrl(StringBuffer pBuf, String pUrl) throws Exception {
    pBuf.append(pUrl);
  }


  public void quit(StringBuffer pBuf) throws Exception {
    // rien ici
  }

  public void goHome(StringBuffer pBuf) throws Exception {
    // rien ici
  }

  public void init(IGenerator pFactoryPage) throws Exception {
    fGenerator = pFactoryPage;
  }

}
