/*
 * Reads a module declaration from SAX events and sets up the XML-description module for the item
 * type. On a "module" element it reuses the module already registered under that code when it has
 * the right type, otherwise it creates and registers one. It then copies the qNameRoot and nsRoot
 * attributes, which become null when absent.
 */
package com.velvevo.m.bdp.module.viewxmlizedres;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleViewXmlizedResLoader extends HModuleLoader {

  public static final String ATT_QNAME = "qNameRoot";
  public static final String ATT_NS = "nsRoot";

  protected HModuleViewXmlizedRes fModule = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocal, String pName, Attributes pAtts) throws Exception {
    if ("module".equals(pLocal)) {
      String aCodeModule = pAtts.getValue("code");
      IHModule aModule = fItemType.hGetModule(aCodeModule);
      if (aModule instanceof HModuleViewXmlizedRes) {
        fModule = (HModuleViewXmlizedRes) aModule;
      } else {
        fModule = new HModuleViewXmlizedRes(fItemType, aCodeModule);
        fItemType.wSetModule(aCodeModule, fModule);
      }
      fModule.fQNameTag = pAtts.getValue(ATT_QNAME);
      fModule.fNsTag = pAtts.getValue(ATT_NS);
    }
    return true;
  }

}
