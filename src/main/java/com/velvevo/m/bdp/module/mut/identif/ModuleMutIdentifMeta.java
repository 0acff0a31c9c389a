package com.velvevo.m.bdp.module.mut.identif;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;

import eu.velvevo.fw.util.xml.DomHelper;
import eu.velvevo.wsp.objecttype.IObjectType;
import com.velvevo.xsldom.xpath.XPathContext;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Identifie des métadata sur un item via un tag :
 * 
 * &lt;filemeta:filemeta</br>
 *   xmlns:filemeta="http://www.utc.fr/ics/scenari/v3/filemeta"</br>
 *   xmlns:name="mon:ns"</br>
 *   fm:meta1="valmeta1"</br>
 *   name:prop="valprop"&gt;</br>
 * </br>
 *  &lt;child&gt;</br>
 *     &lt;other&gt;text&lt;/other&gt;</br>
 *  &lt;/child&gt;</br>
 *  &lt;emptychild1/&gt;</br>
 *  &lt;emptychild2/&gt;</br>
 * &lt;/filemeta:filemeta&gt;</br>
 * 
 * On ajoutera alors dans le module qui utilise cette classe un identifiant de ce type :</br>
 *   &lt;resIdentif localNameRoot="filemeta" localName="filemeta" namespace="http://www.utc.fr/ics/scenari/v3/filemeta" type="com.velvevo.m.bdp.module.mut.identif.ModuleMutIdentifMetaLoader"/></br>
 * Matches if the root element has a child named "localName" in "namespace", or has no child nodes.
 */
public class ModuleMutIdentifMeta extends HModule implements IHModuleIdentif {

  public static String sNsRoot = "http://www.utc.fr/ics/scenari/v3/filemeta";
  protected String fNamespace;
  protected String fLocalName;
  protected String fLocalNameRoot;
  
  /** 
   * <p>
   * Basic constructor : a type for the module and a code (unique id in the type) for the module.
   * Codes must be unique inside a type and can't change... 
   * </p>
   * 
   * @param pType The type of the module
   * @param pCdModule The (final, unique) code for the module
   */
  public ModuleMutIdentifMeta(IObjectType.IObjectTypeInternal pType, String pCdModule) {    
    super(pType, pCdModule);
  }

  /**
   * Every name is accepted; matching relies on the root tag and the content.
   */
  @Override
  public int hMatchName(String pUri, String pName) throws Exception {
    return 1;
  }

  @Override
  public boolean hIsXmlType() throws Exception {
    return true;
  }

  @Override
  public int hMatchXmlTagRoot(String pTagName, String pTagNamespace, String pLocalName) throws Exception {
    // The root must be in the sNsRoot namespace with local name fLocalNameRoot; 1 accepts and -1
    // rejects. If fLocalNameRoot is null, nothing matches.
    return pTagNamespace != null && pTagNamespace.equals(sNsRoot) && pLocalName.equals(fLocalNameRoot) ? 1 : -1;
  }

  @Override
  public int hMatchXpath(XPathContext pCtx, Document pDom) throws Exception {
    Element vRoot = pDom.getDocumentElement();
    if (vRoot != null) {
      // Returns the highest score when the root has a child fLocalName in fNamespace. It does the
      // same when the root has no child nodes at all; whitespace text counts as a child.
      if (DomHelper.getFirstElementChild(vRoot, fNamespace, fLocalName) != null) return Integer.MAX_VALUE; 
      if (! vRoot.hasChildNodes()) return Integer.MAX_VALUE; // type tag appligen (vide, possibilité d'ajouter #Meta)
    }
    return -1;
  }

  @Override
  public int hMatchStream(InputStream pStream) throws Exception {
    // Stream-based matching always returns -2, so identification goes through the root tag and the
    // XPath check.
    return -2;
  }
  
}
