package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.module.HModuleLoader;

import org.xml.sax.Attributes;

/**
 * Chargeur du module files des items multi-ressources, déclaré dans le type d'item :
 * <pre>&lt;module type="com.velvevo.m.bdp.module.files.HModuleFilesMultiLoader" code="files"/&gt;</pre>
 */
public class HModuleFilesMultiLoader extends HModuleLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQualifName, Attributes pAttributes) throws Exception {
    // Only the module element is handled. It registers a new multi module under its own code
    // attribute and returns true. Any other element returns false.
    if ("module".equals(pLocalName)) {
      String vCode = pAttributes.getValue("code");
      fItemType.wSetModule(vCode, new HModuleFilesMulti(fItemType, vCode));
      return true;
    }
    return false;
  }
}
