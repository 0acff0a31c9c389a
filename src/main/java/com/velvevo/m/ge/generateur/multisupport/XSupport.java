package com.velvevo.m.ge.generateur.multisupport;

/**
 * Un support déclaré par l'IHM (propriété "multisupport.&lt;code&gt;=&lt;intitulé&gt;") : son code nomme
 * le dossier de destination de ses pages.
 */
public class XSupport {

  /**
   * This code names the destination folder of the support's pages; XScriptMultiSupport strips it
   * from loaded urls.
   */
  protected String fCode = null;

  protected String fIntitule = null;

  public String hGetCode() {
    return fCode;
  }

  public void hSetCode(String pCode) {
    fCode = pCode;
  }

  public void hSetIntitule(String pIntitule) {
    fIntitule = pIntitule;
  }
}
