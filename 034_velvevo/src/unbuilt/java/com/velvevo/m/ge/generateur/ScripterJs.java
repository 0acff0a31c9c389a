/*
 * Implements IScripter by appending one JavaScript statement per call on an ih object to the
 * caller's buffer; init only keeps the generator.
 */
package com.velvevo.m.ge.generateur;

public class ScripterJs implements IScripter {
  protected IGenerator fGenerator = null;

  public ScripterJs() {
    super();
  }

  
  public void loadPage(StringBuffer pBuf, IDynamicFile pDoc) throws Exception {
    String vUrl = pDoc.getDestUrl();
    pBuf.append("ih.load('");
    // A leading slash is dropped, so "/a/b.html" becomes ih.load('a/b.html','<urn>');.
    if(vUrl.startsWith("/")) pBuf.append(vUrl.substring(1));
    else pBuf.append(vUrl);
    pBuf.append("','");
    pBuf.append(pDoc.getFileModel().hGetUrn());
    pBuf.append("');");
  }

  public void loadUrl(StringBuffer pBuf, String pUrl) throws Exception {
    pBuf.append("ih.load('");
    // The URL goes in as given, with no slash stripping and no second argument.
    pBuf.append(pUrl);
    pBuf.append("');");
  }

  public void quit(StringBuffer pBuf) throws Exception {
    pBuf.append("ih.quit();");
  }

  public void goHome(StringBuffer pBuf) throws Exception {
    pBuf.append("ih.retouraccueil();");
  }

  public void init(IGenerator pFactoryPage) throws Exception {
    fGenerator = pFactoryPage;
  }

}
