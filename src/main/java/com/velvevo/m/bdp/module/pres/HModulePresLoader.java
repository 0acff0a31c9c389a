/*
 * Fills an HModulePres from descriptor SAX events. The module element selects the module
 * registered under its code, or creates and registers one. Each icone element adds an icon, and an
 * intituleModele element gathers its text into the title. Icon and title elements rely on fModule,
 * so they assume a preceding module element.
 */
package com.velvevo.m.bdp.module.pres;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HModulePresLoader extends  HModuleLoader {

  public static final String TAG_ICON                  = "icone";
  public static final String TAG_ICON_ATT_URLIHM       = "urlIhm";
  public static final String TAG_ICON_ATT_MODE         = "mode";
  public static final String TAG_ICON_ATT_REGEXPURIRES = "regExpUriRes";
  
  public static final String TAG_TITLE                 = "intituleModele";
  
  protected HModulePres   fModule     = null;
  protected String        fCurrentTag = null;

  public boolean hIsActiveForRepository() {
    return true;
  }

  protected boolean xStartElement(String nsUri, String localName, String rawName, Attributes atts) throws Exception {
    if("module".equals(localName)) {
      String vCode = atts.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCode);
      if(vModule instanceof HModulePres) {
        fModule = (HModulePres)vModule;
      } else {
        fModule = new HModulePres(fItemType, vCode);
        fItemType.wSetModule(vCode, fModule);
      }
    } else if(TAG_ICON.equals(localName)) {
      fModule.xAddIcon(atts.getValue(TAG_ICON_ATT_URLIHM), atts.getValue(TAG_ICON_ATT_MODE), atts.getValue(TAG_ICON_ATT_REGEXPURIRES));
    } else if(TAG_TITLE.equals(localName)) {
      // The title is reset here because characters may arrive in several chunks, which are
      // concatenated below.
      fCurrentTag = TAG_TITLE;
      fModule.fTitle = null;
    }
    return true;
  }

  public void characters(char ch[], int start, int length) throws SAXException {
    // The reference comparison holds because fCurrentTag is only ever assigned the TAG_TITLE
    // constant or null.
    if(fCurrentTag == TAG_TITLE) {
      if(fModule.fTitle == null) {
        fModule.fTitle = new String(ch, start, length);
      } else {
        fModule.fTitle = fModule.fTitle.concat(new String(ch, start, length));
      }
    }
  }

  protected void xEndElement(String nsUri, String localName, String rawName) throws Exception {
    // Any end tag stops text capture, so text after a child element inside the title is not
    // collected.
    fCurrentTag = null;
  }


}
