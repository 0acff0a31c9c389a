/*
 * Writes JavaScript calls on an ih object into the caller's StringBuffer: loadPage and loadUrl
 * emit ih.load statements, quit and goHome emit fixed calls, and init only keeps the generator.
 */
package com.velvevo.m.ge.generateur;

public class ScripterJs implements IScripter {

  protected IGenerator fGenerator = null;

  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception {
    //void ih.load(url,urn)
    String destUrl = pDynamicFile.getDestUrl();
    pRet.append("ih.load('");
    // A leading slash is dropped, so "/a/b.html" with urn u is written as
    // ih.load('a/b.html','u');.
    if (destUrl.startsWith("/")) 
      pRet.append(destUrl.substring(1));
    else
      pRet.append(destUrl);
    pRet.append("','");
    pRet.append(pDynamicFile.getFileModel().hGetUrn());
    pRet.append("');");
  }

  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception {
    //void ih.load(url)
    pRet.append("ih.load('");
    pRet.append(pUrl);
    pRet.append("');");
  }

  public void quit(StringBuffer pRet) throws Exception {
    //void ih.quit();
    pRet.append("ih.quit();");
  }

  public void goHome(StringBuffer pRet) throws Exception {
    //void ih.retouraccueil()
    pRet.append("ih.retouraccueil();");
  }

  public void init(IGenerator pGenerator) throws Exception {
    fGenerator = pGenerator;
  }

}
