/*
 * Builds a Res from the root element of an XML fragment, reading the key, language and version
 * attributes and deciding the API-file flag.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.wsp.res.IRes;

import org.xml.sax.Attributes;

public class ResLoader extends FragmentSaxHandlerBase implements IObjectLoader<IRes> {

  public static final String TAG_RES = "res";
  public static final String TAG_RES_ATT_KEY = "key";
  public static final String TAG_RES_ATT_VERSION = "version";
  public static final String TAG_RES_ATT_LANG = "lang";

  protected Res fRes = null;
  protected ResMgrBase fResMgr;

  public ResLoader(ResMgrBase pResMgr) {
    fResMgr = pResMgr;
  }

  @Override
  public IRes getLoadedObject() {
    return fRes;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element is handled; without a non-empty key no Res is created and
    // getLoadedObject stays null.
    if (isRootElt()) {
      String vKey = pAttributes.getValue(TAG_RES_ATT_KEY);
      if(vKey != null && vKey.length() > 0) {
        // The version attribute goes through replaceSystemProps before being parsed into an
        // ScVersion.
        fRes = new Res(fResMgr, vKey, pAttributes.getValue(TAG_RES_ATT_LANG), replaceSystemProps(pAttributes.getValue(TAG_RES_ATT_VERSION)));
        String vApiFile = pAttributes.getValue("apiFile");
        // Without the attribute, keys ending in .wui.wsp or .bs are not API files and all other
        // keys are; an attribute value other than "true" leaves the flag false.
        if(vApiFile == null) {
          if(vKey.endsWith(".wui.wsp") || vKey.endsWith(".bs")) {
            fRes.setApiFile(false);
          }else {
            fRes.setApiFile(true);
          }
        }else if(vApiFile.equals("true")) {
          fRes.setApiFile(true);
        }
      }
      return true;
    }
    return false;
  }
}
