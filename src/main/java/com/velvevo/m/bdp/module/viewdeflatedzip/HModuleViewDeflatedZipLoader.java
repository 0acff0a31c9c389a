/*
 * Handles the module element of an item type's module description. On its start tag it reuses the
 * HModuleViewDeflatedZip already registered under the element's code attribute, or creates and
 * registers a new one. It then copies the zip name and content folder name onto that module.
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
      // A module of any other class registered under the same code is replaced, not reused.
      if (vModule instanceof HModuleViewDeflatedZip) {
        fModule = (HModuleViewDeflatedZip) vModule;
      } else {
        fModule = new HModuleViewDeflatedZip(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
      // An attribute missing from the element gives null, and HZipTree's wLoadEntries reads that
      // as no zip-file entry or no content folder.
      fModule.fZipFileName = pAttributes.getValue(ATT_ZIP_NAME);
      fModule.fFolderName = pAttributes.getValue(ATT_FOLDERNAME);
    }
    return true;
  }
}
