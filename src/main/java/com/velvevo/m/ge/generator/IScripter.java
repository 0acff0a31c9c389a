package com.velvevo.m.ge.generator;

/**
 * Ecrit, dans les scripts des pages générées, les instructions de navigation vers les fichiers de
 * la publication.
 */
public interface IScripter {

  /** Ecrit dans pRet l'instruction de chargement du fichier généré pDynamicFile. */
  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception;

  /** Ecrit dans pRet l'instruction de chargement de l'url pUrl. */
  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception;

  /** Rattache le scripteur au générateur qui l'emploie. */
  public void init(IGenerator pGenerator) throws Exception;
}
