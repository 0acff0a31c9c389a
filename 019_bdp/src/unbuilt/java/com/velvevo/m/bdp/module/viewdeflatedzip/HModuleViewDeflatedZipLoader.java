/*
 * Configures a deflated-zip view module from XML. For each "module" element it takes the module
 * registered under the "code" attribute, reuses it when it already has the deflated-zip class, and
 * otherwise creates and registers a new one. It then copies the zip name and folder name
 * attributes into it.
 */
package com.velvevo.m.bdp.module.viewdeflatedzip;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleViewDeflatedZipLoader extends HModuleLoader {

  public static final String ATT_ZIP_NAME = "zipName";
  public static final String ATT_FOLDERNAME = "contentFolderName";
  
  protected HModuleViewDeflatedZip fModule = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCodeModule);
      if (vModule instanceof HModuleViewDeflatedZip) {
        this.fModule = (HModuleViewDeflatedZip) vModule;
      } else {
        this.fModule = new HModuleViewDeflatedZip(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
      // Absent attributes give null, which later decides whether the raw zip file or the content
      // folder is exposed in the tree.
      this.fModule.fZipFileName = pAttributes.getValue(ATT_ZIP_NAME);
      this.fModule.fFolderName = pAttributes.getValue(ATT_FOLDERNAME);
    }
    return true;
  }

}
