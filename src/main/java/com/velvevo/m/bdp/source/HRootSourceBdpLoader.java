/*
 * Builds a WSourceBdpRoot source system from an XML configuration read with SAX. The root element
 * creates the system with an empty folder name, the loader's owner and no parent. Four known child
 * elements have their text collected at start and written into the system or its parameters at
 * end. Unknown elements return false from the start handler.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class HRootSourceBdpLoader extends SrcSystemLoaderBase {

  public static final String TAG_CDSERVICEREPOS = "codeServiceRepos";
  public static final String TAG_CDMODULEDELEG = "codeModuleDeleg";
  public static final String TAG_REFRESHAUTO = "rafraichissementAuto";
  public static final String TAG_SHOWIFMODULEDELEG = "restreindreItemsAvecModuleDeleg";

  public static final String REFRESHAUTO_NO = "Non";
  public static final String SHOWIFMODULEDELEG_YES = "Oui";
  
  @Override
  protected void xEndElement(String pNsUri, String pLocalName, String pName) throws Exception {
    if (TAG_CDSERVICEREPOS == pLocalName) {
      ((WSourceBdpRoot)fCurrentSystem).fCdServiceRepos = getCharacters();
    } else if (TAG_CDMODULEDELEG == pLocalName) {
      ((WSourceBdpRoot)fCurrentSystem).fParams.fCodeModuleDeleg = getCharacters();
    } else if (TAG_SHOWIFMODULEDELEG == pLocalName) {
      // Only the exact text Oui sets this flag; any other value leaves the default from
      // XSourceBdpParams.
      if (SHOWIFMODULEDELEG_YES.equals(getCharacters()))
        ((WSourceBdpRoot)fCurrentSystem).fParams.fShowOnlyItemWithModuleDeleg = true;
    } else if(TAG_REFRESHAUTO == pLocalName){
      // Only the exact text Non switches auto refresh off; other values keep the default.
      if (REFRESHAUTO_NO.equals(getCharacters()))
        ((WSourceBdpRoot)fCurrentSystem).fParams.fModeRefreshAuto = false;
    }
  }


  @Override
  protected boolean xStartElement(String pNsUri, String pLocalName, String pName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new WSourceBdpRoot("");
      ((WSourceBdpRoot)fCurrentSystem).setOwner(fOwner);
      ((WSourceBdpRoot)fCurrentSystem).setNodeLnkParent(null);
    } else if (TAG_CDMODULEDELEG == pLocalName) {
      saveCharacters();
    } else if (TAG_CDSERVICEREPOS == pLocalName) {
      saveCharacters();
    } else if (TAG_SHOWIFMODULEDELEG == pLocalName) {
      saveCharacters();
    } else if(TAG_REFRESHAUTO == pLocalName){
      saveCharacters();
    } else {
      return false;
    }
    return true;
  }
}
