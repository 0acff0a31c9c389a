/*
 * Holds two directory paths, custom and resources, read from JVM system properties with the Java
 * home as fallback, and lets them be set directly or from a properties file. Each getter caches
 * its first answer in a static field. The setters, and hLoadProperties through them, update both
 * that cache and the system property, so later getter calls return the new value.
 */
package com.velvevo.s.fw.boot;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class HSystemProperties {
  
  public static final String PATH_RESSOURCES = "scenari.path.ressources";
  public static final String PATH_CUSTOM = "scenari.path.custom";
  
  private static String fPathRessources = null;
  private static String fPathCustom = null;

  public static String hGetPathCustom() {
    // Resolved once: a later change to the system property made outside these setters is not seen.
    // The java.home fallback is returned as is, without the trailing separator that the setters
    // append.
    if (fPathCustom == null) {
      fPathCustom = System.getProperty(PATH_CUSTOM);
      if (fPathCustom == null)
        fPathCustom = System.getProperty("java.home");
      }
    return fPathCustom;
    }

  public static String hGetPathRessources() {
    if (fPathRessources == null) {
      fPathRessources = System.getProperty(PATH_RESSOURCES);
      if (fPathRessources == null)
        fPathRessources = System.getProperty("java.home");
      }
    return fPathRessources;
    }

  // Charge des propriétés système depuis un fichier
  public static void hLoadProperties(File monFichPropriete) throws Exception {
    try  {
      Properties lPropriete = new Properties();
      // Only keys present in the file are applied; an absent key leaves the current path
      // untouched. Any failure is logged with the file name and rethrown.
      lPropriete.load(new BufferedInputStream(new FileInputStream(monFichPropriete)));
      // Focus and Default path load
      String lsPathCustom = null;lsPathCustom = lPropriete.getProperty(PATH_CUSTOM);
      if (lsPathCustom != null)
        hSetPathCustom(lsPathCustom);
      String sPathRess = null; sPathRess = lPropriete.getProperty(PATH_RESSOURCES);
      if (sPathRess != null)
        hSetPathRessources(sPathRess);
      }
    catch (Exception e) {

      HLogMgr.hAddMessage(e, "Load SytemProperties failed : " + monFichPropriete);
      throw e;
      }
    }

  // Gestion des propriétés système
  public static void hSetPathCustom(String pPath) {
    String sPathNorme = pPath;
    // Normalises to a trailing separator, e.g. "/opt/app" becomes "/opt/app/" where the separator
    // is "/"; a path already ending with one is kept.
    if (!sPathNorme.endsWith(File.separator))
      sPathNorme = sPathNorme.concat(File.separator);
    // A failure to set the system property, such as a SecurityException, is ignored so that the
    // cached path is still updated.
    try {
      System.setProperty(PATH_CUSTOM, sPathNorme);
      }
    catch (Exception e) {}
    fPathCustom = sPathNorme;
    }

  public static void hSetPathRessources(String pPath) {
    String sPathNorme = pPath;
    if (!sPathNorme.endsWith(File.separator))
      sPathNorme = sPathNorme.concat(File.separator);
    try {
      System.setProperty(PATH_RESSOURCES, sPathNorme);
      }
    catch (Exception e) {}
    fPathRessources = sPathNorme;
    }
  }
