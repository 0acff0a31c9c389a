package com.velvevo.s.fw.log;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesMgr;
import com.velvevo.s.fw.properties.stringlist.HStringListLoaderFromTextFile;
import com.velvevo.s.fw.properties.stringlist.HStringListProperties;

/**
 * Textes des messages de log, par code : liste de chaînes chargée au démarrage (EServletModelXml,
 * EMainModelXml), qui enregistre à son chargement le type "LogStrings" et ses deux chargeurs, comme
 * HLabelsProperties le fait pour les libellés.
 */
public final class HLogStringsProperties extends HStringListProperties {
  public static final String TYPE_CODE = "LogStrings";

  static {
    // This runs only when the class is first loaded. The type and its loaders are registered only
    // after that, so the startup code must load this class first.
    HPropertiesMgr.hRegisterProperties(TYPE_CODE, HLogStringsProperties.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Text file", HStringListLoaderFromTextFile.class);
  }

  public HLogStringsProperties(String pCode) {
    super(pCode);
  }

  @Override
  public final String hGetTypeCode() {
    return HLogStringsProperties.TYPE_CODE;
  }
}
