/*
 * Loads the identification module settings from the item type's descriptor. On a module element it
 * reuses the HModuleIdentifItem registered under that code, or creates and registers one, then
 * copies the localName, namespace and fileExt attributes onto it.
 */
package com.velvevo.m.bdp.module.identif.xml;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleIdentifItemLoader extends  HModuleLoader {

  public static final String TAG_IDENTIFICATION_ATT_LOCALNAME = "localName";
  public static final String TAG_IDENTIFICATION_ATT_NS = "namespace";
  public static final String TAG_IDENTIFICATION_ATT_FILEEXT = "fileExt";

  protected HModuleIdentifItem fModule = null;

  /**
   * Returns false, whereas the presentation and rename loaders return true.
   */
  public boolean hIsActiveForRepository() {
    return false;
  }

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String nsUri, String localName, String rawName, Attributes atts) throws Exception {
    if("module".equals(localName)) {
      String vCode = atts.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCode);
      if(vModule instanceof HModuleIdentifItem) {
        fModule = (HModuleIdentifItem)vModule;
      } else {
        fModule = new HModuleIdentifItem(fItemType, vCode);
        fItemType.wSetModule(vCode, fModule);
      }
      extractAtts(atts);
    } else {
      // Elements other than module return false.
      return false;
    }
    return true;
  }

  /**
   * Reads localName, namespace and fileExt into the module being loaded.
   */
  protected void extractAtts(Attributes pAtts) {
    String vLocalName = pAtts.getValue(TAG_IDENTIFICATION_ATT_LOCALNAME);
    // An empty or missing attribute keeps the module's current value, so a reused module keeps its
    // earlier settings.
    if(vLocalName != null && vLocalName.length() > 0) {
      fModule.fLocalName = vLocalName;
    }      
    String vNs = pAtts.getValue(TAG_IDENTIFICATION_ATT_NS);
    if(vNs != null && vNs.length() > 0) {
      fModule.fNamespace = vNs;
    }
    String vFileExt = pAtts.getValue(TAG_IDENTIFICATION_ATT_FILEEXT);
    if(vFileExt != null && vFileExt.length() > 0) {
      // A leading dot is added, e.g. md.xml becomes .md.xml, which hMatchName then compares
      // case-insensitively against the end of the file name.
      if(!vFileExt.startsWith(".")) {
        vFileExt = '.' + vFileExt;
      }
      fModule.fFileExt = vFileExt;
    }
  }

}
