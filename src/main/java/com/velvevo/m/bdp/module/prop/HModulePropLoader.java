/*
 * Loads a property module: each module element fetches the HModuleProp registered under its code
 * on the item type, or creates and registers one, then stores its value attribute.
 */
package com.velvevo.m.bdp.module.prop;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModulePropLoader extends HModuleLoader {
  
  protected HModuleProp fModule = null;
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCode = pAttributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCode);
      if (vModule instanceof HModuleProp) {
        fModule = (HModuleProp) vModule;
      } else {
        fModule = new HModuleProp(fItemType, vCode);
        fItemType.wSetModule(vCode, fModule);
      }
      // This runs on every module element, so a later declaration of the same code overwrites the
      // value, and a missing attribute sets it to null.
      fModule.fValue = pAttributes.getValue("value");
    }
    return true;
  }
  
}
