/*
 * Handles the 'module' element when an item type's modules are loaded. It reuses the module
 * already registered under the element's code when that module's class is exactly HModuleCreateWm.
 * Otherwise it creates a new one and registers it under that code, then returns true. Any other
 * element goes to the base loader.
 */
package com.velvevo.m.bdp.module.create.wm;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.create.HModuleCreateBase;
import com.velvevo.m.bdp.module.create.HModuleCreateBaseLoader;

import org.xml.sax.Attributes;

public class HModuleCreateWmLoader extends HModuleCreateBaseLoader {
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule module = fItemType.hGetModule(vCodeModule);
      if (module != null && module.getClass() == HModuleCreateWm.class) {
        fModule = (HModuleCreateBase) module;
      } else {
        fModule = new HModuleCreateWm(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pName, pAttributes);
  }

}
