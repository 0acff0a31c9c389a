/*
 * Builds or updates a save module from SAX start events. A "module" element selects the module to
 * edit, and later "genItem" and "genItemSuppr" elements add or remove child codes on it. A
 * "module" element must therefore come before them.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Loader de <code>{@link HModuleSave}</code>
 */
public class HModuleSaveLoader extends HModuleLoader {

  public static final String TAG_GENITEM = "genItem";

  public static final String TAG_GENITEMDEL = "genItemSuppr";

  public static final String ATT_OPTIONAL = "optional";


  /*
   * Module en cours de construction
   */
  protected HModuleSave fModule = null;

  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }

  @Override
  protected boolean xStartElement(String pElemNsUri, String pElemLocalName, String pElemQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pElemLocalName)) {
      String codeModule = pAttributes.getValue("code");
      IHModule module = fItemType.hGetModule(codeModule);
      // The class must match exactly, so an instance of a subclass registered under this code is
      // replaced by a new plain save module.
      if ((module != null) && (module.getClass() == HModuleSave.class)) {
        fModule = (HModuleSave) module;
      } else {
        fModule = new HModuleSave(fItemType, codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    }

    else if (TAG_GENITEM.equals(pElemLocalName)) {
      // Boolean.parseBoolean yields true only for "true" in any case. A missing attribute gives a
      // required entry.
      fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), Boolean.parseBoolean(pAttributes.getValue(ATT_OPTIONAL)));
    }

    else {
      if (TAG_GENITEMDEL.equals(pElemLocalName)) {
        fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));
      }
    }
    // Every element is accepted, including ones this loader ignores.
    return true;
  }

}
