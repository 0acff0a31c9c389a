package com.velvevo.c.fw.main;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.properties.loaders.xml.HPropertiesLoaderXML;
import com.velvevo.s.fw.reflect.HClassLoader;

/**
 * Base des applications lancées en ligne de commande (main) : pendant de EServletModelXml, elle
 * initialise l'application à partir du fichier XML d'initialisation dont le chemin (ou l'URL) est
 * le premier argument. Un chemin relatif est résolu dans le répertoire courant.
 */
public abstract class EMainModelXml {

  /**
   * Initialisation avec le handler standard HInitAppSaxHandler.
   */
  public void hInit(String[] pArgs) {
    hInit(pArgs, new HInitAppSaxHandler());
  }

  /**
   * Initialisation avec un handler dérivé de HInitAppSaxHandler. Les erreurs sont publiées dans
   * la log (sortie standard), comme pour les servlets.
   */
  public void hInit(String[] pArgs, HInitAppSaxHandler pSaxHandler) {
    // Tracing is put in non-selective mode for every thread before anything else runs.
    HTraceMgr.hSetThreadSelectiveMode(false);
    // Standard output is subscribed before the argument check, so the usage message below is
    // printed on the console.
    HLogMgr.hSubscribeString(System.out);
    // Only the first argument is read here; the other arguments are ignored.
    if (pArgs == null || pArgs.length == 0 || pArgs[0] == null || pArgs[0].length() == 0) {
      HLogMgr.hPublishException("Usage : java " + getClass().getName() + " <fichier XML d'initialisation> [...]");
      return;
    }
    wLoadClass();
    try {
      HPropertiesLoaderXML vLoader = new HPropertiesLoaderXML();
      vLoader.hSetParameters(pArgs[0]);
      vLoader.hInitApplication(pSaxHandler);
    } catch (Exception e) {
      // The failure is logged, not rethrown, so hInit returns normally whether or not the
      // application was initialised.
      HLogMgr.hPublishException(e, "Loading InitApplication from '" + pArgs[0] + "' failed.");
    }
  }

  /**
   * Charge les classes de propriétés, qui s'enregistrent à leur chargement, avant la lecture du
   * fichier d'initialisation.
   */
  protected void wLoadClass() {
    // The list of classes is fixed here; subclasses can override wLoadClass to load others.
    HClassLoader vClassLoader = new HClassLoader();
    String[] vClasses = new String[] {
        "com.velvevo.s.fw.properties.stringlist.HLabelsProperties",
        "com.velvevo.s.fw.log.HLogStringsProperties",
        "com.velvevo.s.fw.enumeration.HEnumerationProperties",
        "com.velvevo.s.fw.enumeration.HEnumerationLoaderFromTextFile",
        "com.velvevo.s.fw.properties.alone.XPropAloneProperties"};
    for (int i = 0; i < vClasses.length; i++) {
      try {
        vClassLoader.hGetClass(vClasses[i]);
      } catch (Throwable e) {
        // Catching Throwable means a missing class or a failing static initializer is only logged,
        // and the remaining classes still load.
        HLogMgr.hPublishException(e);
      }
    }
  }
}
