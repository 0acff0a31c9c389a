package com.velvevo.m.bdp.module.identif.xml;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;

import java.io.InputStream;

import org.apache.xml.dtm.DTM;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Objects;

/**
 * Identification pour les items normalisés<br>
 * Examine la balise racine. Si elle correspond à la chaine attendue alors l'identification réussi.<br>
 * Personalisable par une condition sur le nom du fichier : ex *.md.xml
 */
public class HModuleIdentifItem extends HModule implements IHModuleIdentif {

  /** La balise racine correspondant doit avoir ce namespace */
  public static String sNsItem = "http://www.utc.fr/ics/scenari/v3/core";
  /** et ce nom local pour balise racine */
  public static String sLocalNameItem = "item";

  /** Namespace de l'élément recherché sous la balise racine. null si non défini */
  protected String fNamespace = null;
  /** Local name de l'élément recherché sous la balise racine. null si non défini */
  protected String fLocalName = null;
  /** Extension spécifique filtrant les fichiers. */
  protected String fFileExt = ".xml";

  public HModuleIdentifItem(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public final IHItemType hGetItemType() {
    return fItemType;
  }

  public String getFileExt() {
    return fFileExt;
  }

  public void setFileExt(String pFileExt) {
    fFileExt = pFileExt;
  }

  public String getNamespace() {
    return fNamespace;
  }

  public void setNamespace(String pNamespace) {
    fNamespace = pNamespace;
  }

  public String getLocalName() {
    return fLocalName;
  }

  public void setLocalName(String pLocalName) {
    fLocalName = pLocalName;
  }
  
  /**
   * Case-insensitive suffix test, so "Cours.MD.XML" matches ".md.xml". A name shorter than the
   * extension gives a negative offset, which regionMatches rejects, so the result is 0.
   */
  public int hMatchName(String pUri, String pName, String pContentType) throws Exception { 
    int vLeft = pName.length();
    int vRight = fFileExt.length();
    if(pName.regionMatches(true, vLeft-vRight, fFileExt, 0, vRight)) {
      return 1;
    }
    return 0;
  }

  public boolean hIsXmlType() throws Exception {
    return true;
  }

  /**
   * Scores 1 only for a root element named item in sNsItem. A root without a namespace never
   * matches.
   */
  public int hMatchXmlTagRoot(String pURI, String pNSUri , String pLocalName) throws Exception {
    if(pNSUri != null && pNSUri.equals(sNsItem)) {
      if(pLocalName.equals(sLocalNameItem)) {
        return 1;
      }
    }
    return 0;
  }
  /**
   * Finds the first element under the document, skipping comments and processing instructions. It
   * then looks among that element's direct children for fLocalName in fNamespace. A hit scores
   * 100, against 1 for the name and root checks.
   */
  public int hMatchXpath(XPathContext pXpathCtx, DTM pDtm) throws Exception {
    int vItem;
    vItem = pDtm.getFirstChild(pDtm.getDocument());
    while(vItem != DTM.NULL && pDtm.getNodeType(vItem) != DTM.ELEMENT_NODE) {
      vItem = pDtm.getNextSibling(vItem);
    }
    if(vItem != DTM.NULL) {
      int vChild = pDtm.getFirstChild(vItem);
      while(vChild != DTM.NULL) {
        if(pDtm.getNodeType(vItem) == DTM.ELEMENT_NODE && pDtm.getLocalName(vChild).equals(fLocalName) && Objects.equals(fNamespace, pDtm.getNamespaceURI(vChild))) {
          return 100;
        }
        vChild = pDtm.getNextSibling(vChild);
      }
    }
    return 0;
  }

  public int hMatchStream(InputStream pData) throws Exception {
    return -1;
  }

  /**
   * DOM form: the same search among the children of the root element. A hit is a sure match
   * (MATCH_YES), which derived identifications may refine.
   */
  public int hMatchXpath(com.velvevo.xsldom.xpath.XPathContext pXpathCtx, Document pDom) throws Exception {
    Element vRoot = pDom.getDocumentElement();
    if (vRoot != null) {
      for (Node vChild = vRoot.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
        if (vChild.getNodeType() == Node.ELEMENT_NODE && Objects.equals(fLocalName, vChild.getLocalName()) && Objects.equals(fNamespace, vChild.getNamespaceURI())) {
          return MATCH_YES;
        }
      }
    }
    return MATCH_NO;
  }

}
