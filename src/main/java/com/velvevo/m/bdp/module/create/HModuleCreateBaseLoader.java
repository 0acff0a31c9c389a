/*
 * Reads the definition of a creation module into an HModuleCreateBase held by the item type. The
 * module tag reuses the module already registered under its code when it is exactly that class,
 * otherwise creates and registers a new one. Text of the contenu and descContraintesCodeItem tags
 * is gathered in one shared buffer between their start and end, then copied into the module.
 */
package com.velvevo.m.bdp.module.create;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Gère la lecture de la définition du module de création ...<br/>
 * Ecoute les tags :<br/>
 * <ul>
 * <li>contenu[encoding]</li>
 * <li>descContraintesCodeItem</li>
 * </ul>
 */
public class HModuleCreateBaseLoader extends HModuleLoader {

  public static final String TAG_CODECONSTRAINT = "descContraintesCodeItem"; 
  public static final String TAG_CONTENT= "contenu";
  public static final String TAG_CONTENT_ATT_ENCODING= "encoding";
  
  protected StringBuffer fBuf = new StringBuffer(256);
  protected HModuleCreateBase fModule = null;
  protected String fLastTag = null;

  /** 
   * Module inactif en lecture repository.
   */
  public boolean hIsActiveForRepository() {
    // False makes the item type handler skip this whole module element when the item type has no
    // workspace.
    return false;
  }
  
  /**
   * Ouvre un tag du module de création.
   */
  protected boolean xStartElement(String uri, String localname, String pNomBalise, Attributes att) throws Exception {
    if (TAG_MODULE.equals(localname)) {
      String codeModule = att.getValue(TAG_MODULE_ATT_CODE);
      IHModule module = fItemType.hGetModule(codeModule);
      // The class check is exact, so a subclass registered under the same code is replaced by a
      // plain HModuleCreateBase.
      if (module != null && module.getClass() == HModuleCreateBase.class) {
        fModule = (HModuleCreateBase) module;
      } else {
        fModule = new HModuleCreateBase(fItemType, codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    } else if (TAG_CONTENT.equals(localname)) {
      String encoding = att.getValue(TAG_CONTENT_ATT_ENCODING);
      if(encoding != null){
        // Without the attribute the module keeps its current encoding.
        fModule.wSetContentEncoding(encoding);
      }
      fBuf.setLength(0);
      fLastTag = localname; 
    } else if (TAG_CODECONSTRAINT.equals(localname)) {
      fBuf.setLength(0);
      fLastTag = localname; 
    }
    return true;
  }
  
  public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
    // Text counts only while inside one of the two text tags; any end tag clears fLastTag, so text
    // following a nested element's end is dropped.
    if(fLastTag != null){
      fBuf.append(pChars, pStart, pLength);
    }
  }
  
  /**
   * Ferme un tag du module de création.
   */
  protected void xEndElement(String pUri, String pLocalname, String pNomBalise) throws Exception {
    if (pLocalname.equals(TAG_CODECONSTRAINT) ) {
      fModule.wSetDescCodeConstraint(fBuf.substring(0));
    } else if (pLocalname.equals(TAG_CONTENT) ) {
      fModule.wSetContent(fBuf.substring(0));
    }
    fLastTag = null;
  }
}
