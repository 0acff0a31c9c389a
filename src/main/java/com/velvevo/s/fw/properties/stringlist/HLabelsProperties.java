/*
 * Defines the "Labels" kind of string-list property set and, when the class is initialised,
 * registers it with HPropertiesMgr along with two loaders, one named "Static method" and one named
 * "Text file". hCreateLevelDefault gets or creates a set by code and fills its level 0 by calling
 * a static method on a given class.
 */
package com.velvevo.s.fw.properties.stringlist;

import com.velvevo.s.fw.properties.HLoaderFromStaticMethod;
import com.velvevo.s.fw.properties.HPropertiesMgr;

public final class HLabelsProperties extends HStringListProperties {
  public static final String TYPE_CODE = "Labels";

  static {
    HPropertiesMgr.hRegisterProperties(TYPE_CODE, HLabelsProperties.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Static method", HLoaderFromStaticMethod.class);
    HPropertiesMgr.hRegisterPropertiesLoader(TYPE_CODE, "Text file", HStringListLoaderFromTextFile.class);
  }

  // //////////////////////////////////////////////////////////////////////////////
  // ////////////////// Constructeurs et instanciateurs
  // //////////////////////////////////////////////////////////////////////////////
  public HLabelsProperties(String pCode) {
    super(pCode);
  }
  
  /**
   * The cast assumes the manager returns an HLabelsProperties for this type code. Level 0 is
   * filled by the static zFillLabelsProperties method of pStartSearchClass, e.g. class a.B gives
   * the parameter "a.B.zFillLabelsProperties".
   */
  public static final HLabelsProperties hCreateLevelDefault(String pCode, Class pStartSearchClass) throws Exception {
    HLabelsProperties labels = (HLabelsProperties) HPropertiesMgr.hGetOrCreateProperties(HLabelsProperties.TYPE_CODE, pCode);
    HLoaderFromStaticMethod loader = new HLoaderFromStaticMethod();
    loader.hSetParameters(pStartSearchClass.getName()+".zFillLabelsProperties");
    loader.hLoad(labels, 0);
    return labels;
  }

  @Override
  public final String hGetTypeCode() {
    return HLabelsProperties.TYPE_CODE;
  }

}
