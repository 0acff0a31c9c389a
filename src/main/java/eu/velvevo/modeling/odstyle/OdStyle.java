package eu.velvevo.modeling.odstyle;

import com.velvevo.s.co.transform.oo.OdFile;
import com.velvevo.src.ISrcContent;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Un fichier Open Document de styles : ses documents styles.xml et content.xml (DOM), et ses blocs
 * nommés, les sections (text:section et leur text:name) du corps de son contenu.
 */
public class OdStyle {

  /**
   * Sections and their names are matched by this namespace and their local name, so any prefix the
   * file uses is accepted.
   */
  public static final String NS_TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";

  /** Un bloc nommé du fichier de styles. */
  public static class Block {
    protected Element fContent;

    public Block(Element pContent) {
      fContent = pContent;
    }

    /** L'élément du bloc (la section et ce qu'elle contient). */
    public Element getBlockContent() {
      return fContent;
    }
  }

  protected Document fStyleDoc = null;
  protected Document fContentDoc = null;
  /**
   * LinkedHashMap keeps blocks in document order. A later section with the same name replaces the
   * value but keeps the first one's position.
   */
  protected Map<String, Block> fBlocks = new LinkedHashMap<String, Block>();

  /** Lit les styles, le contenu et les blocs du fichier Open Document pOdFile. */
  public void initOdStyle(OdFile pOdFile) throws Exception {
    fStyleDoc = xParse(pOdFile, "styles.xml");
    fContentDoc = xParse(pOdFile, "content.xml");
    // Cleared so that calling this again does not keep blocks from a previous file.
    fBlocks.clear();
    xFindBlocks(fContentDoc.getDocumentElement());
  }

  public Document getStyleDoc() {
    return fStyleDoc;
  }

  public Document getContentDoc() {
    return fContentDoc;
  }

  public Map<String, Block> getBlocks() {
    return fBlocks;
  }

  protected Document xParse(OdFile pOdFile, String pPath) throws Exception {
    ISrcContent vEntry = pOdFile.getSourceEntry(pPath);
    // A missing entry is an error, not an empty document.
    if (vEntry == null) throw LogMgr.newException("Le fichier de styles n'a pas d'entrée '%s'.", pPath);
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // Needed: without namespace awareness getLocalName and getNamespaceURI return null and no
    // block would be found.
    vFactory.setNamespaceAware(true);
    try (InputStream vIn = vEntry.newInputStream(false)) {
      return vFactory.newDocumentBuilder().parse(vIn);
    }
  }

  protected void xFindBlocks(Element pElt) {
    // Recurses into sections too, so a nested section is a block of its own and also stays inside
    // its parent's element.
    for (Node vNode = pElt.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
      if (vNode.getNodeType() != Node.ELEMENT_NODE) continue;
      Element vElt = (Element) vNode;
      if ("section".equals(vElt.getLocalName()) && NS_TEXT.equals(vElt.getNamespaceURI()) && vElt.hasAttributeNS(NS_TEXT, "name")) {
        fBlocks.put(vElt.getAttributeNS(NS_TEXT, "name"), new Block(vElt));
      }
      xFindBlocks(vElt);
    }
  }
}
