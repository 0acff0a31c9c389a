/*
 * Fills an HModuleSaveAutoMultiRes from SAX start-element events. A "module" element selects the
 * item type's module with the given code. It reuses that module when it is already of this class;
 * otherwise it creates and registers a new one. The genItem and genItemSuppr elements that follow
 * add or remove entries on that module, so they must come after it.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleSaveAutoMultiResLoader extends HModuleLoader {

  public static final String TAG_GENITEM = "genItem";
  public static final String TAG_GENITEMDEL = "genItemSuppr";
  public static final String TAG_GENITEM_ATT_URIRES = "uriRes";
  public static final String TAG_GENITEM_ATT_ERRNULL = "errorIfNotExist";
  public static final String TAG_GENITEM_ATT_WARNULL = "warningIfNotExist";
  public static final String TAG_GENITEM_ATT_ERRLEN0 = "errorIfLength0";
  public static final String TAG_GENITEM_ATT_WARLEN0 = "warningIfLength0";
  
  /**
   * Set by the latest "module" element.
   */
  protected HModuleSaveAutoMultiRes fModule = null;
  
  public boolean hIsActiveForRepository() {
    return false;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCodeModule);
      if (vModule instanceof HModuleSaveAutoMultiRes) {
        fModule = (HModuleSaveAutoMultiRes) vModule;
      } else {
        fModule = new HModuleSaveAutoMultiRes(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
    } else if (TAG_GENITEM.equals(pLocalName)) {
      fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), pAttributes.getValue(TAG_GENITEM_ATT_URIRES),
          pAttributes.getValue(TAG_GENITEM_ATT_ERRLEN0), pAttributes.getValue(TAG_GENITEM_ATT_WARLEN0),
          pAttributes.getValue(TAG_GENITEM_ATT_ERRNULL), pAttributes.getValue(TAG_GENITEM_ATT_WARNULL));
    } else if (TAG_GENITEMDEL.equals(pLocalName)) {
      fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));
    }
    // Returns true for every element name, whether it was handled or not.
    return true;
  }
  
  
}
