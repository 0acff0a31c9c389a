package com.velvevo.m.ge.generator.web;

import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.m.ge.generateur.IScripter;

/**
 * Scripteur des publications web : le script d'entrée d'une page est son url, telle que le
 * générateur la résout depuis son uri de destination (relative à la page en cours d'écriture
 * selon le générateur) ; quitter et revenir à l'accueil n'écrivent rien.
 */
public class ScripterUrl implements IScripter {

  protected IGenerator fGenerator = null;

  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception {
    // The url is relative to the page the generator is currently writing.
    pRet.append(fGenerator.resolveDestUri2DestUrl(pDynamicFile.getDestUri()));
  }

  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception {
    pRet.append(pUrl);
  }

  /**
   * This writes nothing, so a quit instruction yields an empty script.
   */
  public void quit(StringBuffer pRet) throws Exception {
  }

  /**
   * This writes nothing, so a return-home instruction yields an empty script.
   */
  public void goHome(StringBuffer pRet) throws Exception {
  }

  public void init(IGenerator pGenerator) throws Exception {
    // This must be called before loadPage, which uses fGenerator.
    fGenerator = pGenerator;
  }
}
