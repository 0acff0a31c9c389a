package com.velvevo.m.bdp.module.files;

import com.velvevo.m.bdp.module.HModuleLoader;

import org.xml.sax.Attributes;

/**
 * Chargeur du module files des items mono-flux, déclaré dans le type d'item :
 * <pre>&lt;module type="com.velvevo.m.bdp.module.files.HModuleFilesMonoLoader" code="files"/&gt;</pre>
 */
public class HModuleFilesMonoLoader extends HModuleLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQualifName, Attributes pAttributes) throws Exception {
    // Only the module element is handled. It registers a new mono module under its own code
    // attribute and returns true. Any other element returns false.
    if ("module".equals(pLocalName)) {
      String vCode = pAttributes.getValue("code");
      fItemType.wSetModule(vCode, new HModuleFilesMono(fItemType, vCode));
      return true;
    }
    return false;
  }
}
