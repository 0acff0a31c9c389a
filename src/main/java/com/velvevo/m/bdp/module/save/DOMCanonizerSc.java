package com.velvevo.m.bdp.module.save;

import com.velvevo.xsldom.xalan.stree.DocumentImpl;

import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Forme canonique des items XML avant leur enregistrement (mode DOMCanonizer.ECanonizerMode du
 * workspace) : les espaces de noms sont tous déclarés sur l'élément racine, une fois, avec le préfixe
 * que le document leur donne, et les déclarations devenues inutiles plus bas sont retirées ; les
 * déclarations d'espaces de noms qu'aucun nom du document n'emploie sont retirées, sauf
 * setRemoveUnusedNs(false) (sources XSL, dont les expressions XPath des attributs emploient des
 * préfixes). En mode normal, les textes adjacents sont de plus fusionnés et les textes vides retirés.
 * Un préfixe lié à deux espaces de noms différents dans le document garde ses déclarations locales.
 */
public class DOMCanonizerSc {

  protected static final String XMLNS_NS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

  protected DOMCanonizer.ECanonizerMode fMode;

  protected boolean fRemoveUnusedNs = true;

  public DOMCanonizerSc(DOMCanonizer.ECanonizerMode pMode) {
    // A null mode falls back to normal, which also merges and trims texts in canonizeDoc.
    fMode = pMode != null ? pMode : DOMCanonizer.ECanonizerMode.normal;
  }

  public void setRemoveUnusedNs(boolean pRemoveUnusedNs) {
    fRemoveUnusedNs = pRemoveUnusedNs;
  }

  /**
   * Met pDoc en forme canonique, sur place ; un document de l'arbre source (stree, non modifiable)
   * est d'abord copié dans un DOM modifiable. Retourne le document canonique.
   */
  public Document canonizeDoc(Document pDoc) {
    if (pDoc == null) return null;
    // A source-tree document is replaced by a copy, so callers must use the returned document, not
    // pDoc.
    Document vDoc = pDoc instanceof DocumentImpl ? xCopy(pDoc) : pDoc;
    Element vRoot = vDoc.getDocumentElement();
    // A document without a root element is returned unchanged.
    if (vRoot == null) return vDoc;
    // Préfixe -> espace de noms employés par les noms du document, préfixes en conflit à part.
    Map<String, String> vUsed = new HashMap<String, String>();
    Map<String, String> vDeclared = new HashMap<String, String>();
    Map<String, Boolean> vConflicts = new HashMap<String, Boolean>();
    xCollect(vRoot, vUsed, vDeclared, vConflicts);
    // Root declarations start from the prefixes that names use. With fRemoveUnusedNs false,
    // declared-only prefixes are added too, and a used binding wins over a declared one for the
    // same prefix.
    Map<String, String> vOnRoot = new HashMap<String, String>(vUsed);
    if (!fRemoveUnusedNs) {
      for (Map.Entry<String, String> vEntry : vDeclared.entrySet()) {
        if (!vOnRoot.containsKey(vEntry.getKey())) vOnRoot.put(vEntry.getKey(), vEntry.getValue());
      }
    }
    // Stripping must come before adding: done after, it would also remove the declarations just
    // set on the root.
    xStripDecls(vRoot, vConflicts);
    for (Map.Entry<String, String> vEntry : vOnRoot.entrySet()) {
      // Skipped: conflicting prefixes, which keep their local declarations; "xml", which the XML
      // Namespaces rules already bind; and a binding to no namespace. Example: <a xmlns="u"><p:b
      // xmlns:p="v"/></a> becomes <a xmlns="u" xmlns:p="v"><p:b/></a>.
      if (vConflicts.containsKey(vEntry.getKey()) || "xml".equals(vEntry.getKey()) || vEntry.getValue().length() == 0) continue;
      String vPrefix = vEntry.getKey();
      vRoot.setAttributeNS(XMLNS_NS, vPrefix.length() == 0 ? "xmlns" : "xmlns:" + vPrefix, vEntry.getValue());
    }
    if (fMode == DOMCanonizer.ECanonizerMode.normal) vDoc.normalizeDocument();
    return vDoc;
  }

  /**
   * Ecrit pDoc en XML (UTF-8) dans pOut, mis d'abord en forme canonique si pCanonize.
   */
  public void serializeDoc(Document pDoc, boolean pCanonize, OutputStream pOut) throws Exception {
    // With pCanonize false the document is written as given, even one from the source tree.
    Document vDoc = pCanonize ? canonizeDoc(pDoc) : pDoc;
    Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
    vTransformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    vTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
    vTransformer.setOutputProperty(OutputKeys.INDENT, "no");
    vTransformer.transform(new DOMSource(vDoc), new StreamResult(pOut));
    // pOut is flushed but left open; the caller closes it.
    pOut.flush();
  }

  /** Préfixes et espaces de noms des noms d'éléments et d'attributs, et des déclarations. */
  protected void xCollect(Element pElt, Map<String, String> pUsed, Map<String, String> pDeclared, Map<String, Boolean> pConflicts) {
    // An element in no namespace records "" -> "". Mixing such elements with a default namespace
    // therefore puts "" in conflict, and the default declarations stay local.
    xAddNs(pElt.getPrefix(), pElt.getNamespaceURI(), pUsed, pConflicts);
    NamedNodeMap vAtts = pElt.getAttributes();
    for (int i = 0; i < vAtts.getLength(); i++) {
      Attr vAtt = (Attr) vAtts.item(i);
      if (XMLNS_NS.equals(vAtt.getNamespaceURI())) {
        // A bare "xmlns" declares the default namespace and is stored under the empty prefix.
        String vPrefix = "xmlns".equals(vAtt.getName()) ? "" : vAtt.getLocalName();
        xAddNs(vPrefix, vAtt.getValue(), pDeclared, pConflicts);
      } else if (vAtt.getNamespaceURI() != null) {
        xAddNs(vAtt.getPrefix(), vAtt.getNamespaceURI(), pUsed, pConflicts);
      }
    }
    for (Node vChild = pElt.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() == Node.ELEMENT_NODE) xCollect((Element) vChild, pUsed, pDeclared, pConflicts);
    }
  }

  /**
   * Note pPrefix lié à pNs ("" : sans espace de noms) ; un préfixe déjà lié à un autre espace de
   * noms est en conflit.
   */
  protected void xAddNs(String pPrefix, String pNs, Map<String, String> pMap, Map<String, Boolean> pConflicts) {
    String vPrefix = pPrefix == null ? "" : pPrefix;
    String vNs = pNs == null ? "" : pNs;
    String vPrevious = pMap.get(vPrefix);
    // The first binding stays in the map, and later different ones only mark the conflict. Used
    // and declared bindings are each compared only within their own map.
    if (vPrevious != null && !vPrevious.equals(vNs)) pConflicts.put(vPrefix, Boolean.TRUE);
    else pMap.put(vPrefix, vNs);
  }

  /**
   * Retire les déclarations couvertes par la racine ou inutiles ; celles des préfixes en conflit
   * restent où elles sont.
   */
  protected void xStripDecls(Element pElt, Map<String, Boolean> pConflicts) {
    NamedNodeMap vAtts = pElt.getAttributes();
    // The loop runs backwards because removing an attribute shifts the later indices of the live
    // NamedNodeMap.
    for (int i = vAtts.getLength() - 1; i >= 0; i--) {
      Attr vAtt = (Attr) vAtts.item(i);
      if (!XMLNS_NS.equals(vAtt.getNamespaceURI())) continue;
      String vPrefix = "xmlns".equals(vAtt.getName()) ? "" : vAtt.getLocalName();
      // Every other declaration is removed, including the root's own, which canonizeDoc then
      // writes again.
      if (pConflicts.containsKey(vPrefix)) continue;
      pElt.removeAttributeNode(vAtt);
    }
    for (Node vChild = pElt.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild.getNodeType() == Node.ELEMENT_NODE) xStripDecls((Element) vChild, pConflicts);
    }
  }

  /** Copie modifiable (DOM du JDK) d'un document. */
  protected Document xCopy(Document pDoc) {
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      // Namespace-aware, so createElementNS and setAttributeNS keep prefixes and namespaces.
      vFactory.setNamespaceAware(true);
      Document vCopy = vFactory.newDocumentBuilder().newDocument();
      xCopyChildren(pDoc, vCopy, vCopy);
      return vCopy;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /** Copie nœud par nœud : l'arbre source ne se laisse pas importer (pas de DOMImplementation). */
  protected void xCopyChildren(Node pFrom, Node pTo, Document pDoc) {
    for (Node vChild = pFrom.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      Node vNew;
      switch (vChild.getNodeType()) {
        case Node.ELEMENT_NODE:
          // The qualified name keeps the source prefix.
          Element vElt = pDoc.createElementNS(vChild.getNamespaceURI(), vChild.getNodeName());
          NamedNodeMap vAtts = vChild.getAttributes();
          for (int i = 0; i < vAtts.getLength(); i++) {
            Attr vAtt = (Attr) vAtts.item(i);
            String vNs = vAtt.getNamespaceURI();
            // A declaration read without a namespace is given the xmlns namespace, because
            // setAttributeNS refuses an "xmlns" name in any other namespace.
            if (vNs == null && (vAtt.getName().equals("xmlns") || vAtt.getName().startsWith("xmlns:"))) vNs = XMLNS_NS;
            vElt.setAttributeNS(vNs, vAtt.getName(), vAtt.getValue());
          }
          xCopyChildren(vChild, vElt, pDoc);
          vNew = vElt;
          break;
        case Node.TEXT_NODE:
          vNew = pDoc.createTextNode(vChild.getNodeValue());
          break;
        case Node.CDATA_SECTION_NODE:
          vNew = pDoc.createCDATASection(vChild.getNodeValue());
          break;
        case Node.COMMENT_NODE:
          vNew = pDoc.createComment(vChild.getNodeValue());
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          vNew = pDoc.createProcessingInstruction(vChild.getNodeName(), vChild.getNodeValue());
          break;
        // Other node kinds, such as a document type or an entity reference, are dropped from the
        // copy.
        default:
          continue;
      }
      pTo.appendChild(vNew);
    }
  }
}
