package com.velvevo.m.ge.generator.base;

import com.velvevo.m.ge.generator.IDynamicFile;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IScripter;

/**
 * Scripteur par défaut : une navigation est l'url de sa cible, relative à la publication.
 */
public class ScripterDefault implements IScripter {

  protected IGenerator fGenerator = null;

  public void loadPage(StringBuffer pRet, IDynamicFile pDynamicFile) throws Exception {
    // The file's url, or its destination uri when none is set, is appended unchanged and not made
    // relative to the current page.
    pRet.append(pDynamicFile.getDestUrl());
  }

  public void loadUrl(StringBuffer pRet, String pUrl) throws Exception {
    pRet.append(pUrl);
  }

  public void init(IGenerator pGenerator) throws Exception {
    // This must be called before use; the generator is only kept.
    fGenerator = pGenerator;
  }
}
