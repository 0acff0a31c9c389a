package com.velvevo.m.bdp.module.save;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Vue d'un arbre de sources où le contenu des fichiers XML (nom en .xml ou .xsl, ou type de contenu
 * XML) est lu dans sa forme canonique ({@link DOMCanonizerSc}, dans le mode donné), tel que le dépôt
 * l'enregistre. Les autres contenus, et un XML mal formé, sont lus tels quels ; les nœuds atteints
 * depuis celui-ci sont enveloppés de la même façon.
 */
public class SrcNodeCanonSc extends SrcNodeWrapper {

  protected DOMCanonizer.ECanonizerMode fMode;

  public SrcNodeCanonSc(ISrcNode pSubNode, DOMCanonizer.ECanonizerMode pMode) {
    super(pSubNode);
    fMode = pMode;
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSrcNode) throws Exception {
    // Every node reached through this one is wrapped in the same mode; null stays null.
    return pSubSrcNode != null ? new SrcNodeCanonSc(pSubSrcNode, fMode) : null;
  }

  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    byte[] vCanon = xGetCanonContent();
    // Nothing is cached: every read parses and canonizes the file again.
    return vCanon != null ? new ByteArrayInputStream(vCanon) : super.newInputStream(pBuffered);
  }

  @Override
  public int getContentSize() throws Exception {
    byte[] vCanon = xGetCanonContent();
    // The size is that of the canonical bytes, so it agrees with newInputStream rather than with
    // the stored content.
    return vCanon != null ? vCanon.length : super.getContentSize();
  }

  /**
   * Contenu canonique du fichier XML, null si ce n'est pas un fichier XML ou s'il est mal formé.
   */
  protected byte[] xGetCanonContent() throws Exception {
    // Only content status 1 is canonized; any other status reads the raw content.
    if (getContentStatus() != 1) return null;
    String vName = getSrcName();
    String vContentType = getContentType();
    boolean vXsl = vName.endsWith(".xsl");
    // The file is selected by a ".xml" or ".xsl" name, or by a content type containing "xml", such
    // as "application/xhtml+xml".
    if (!vXsl && !vName.endsWith(".xml") && (vContentType == null || !vContentType.contains("xml"))) return null;
    Document vDoc;
    try (InputStream vIn = super.newInputStream(false)) {
      if (vIn == null) return null;
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      // External entities are not fetched, so the canonical content depends on the file alone.
      vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      vDoc = vFactory.newDocumentBuilder().parse(vIn);
    } catch (org.xml.sax.SAXException e) {
      // Malformed XML is read raw; other errors, such as read failures, propagate.
      return null;
    }
    DOMCanonizerSc vCanonizer = new DOMCanonizerSc(fMode);
    // Les expressions XPath des attributs d'une XSL emploient des préfixes : ses espaces de noms restent.
    if (vXsl) vCanonizer.setRemoveUnusedNs(false);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vCanonizer.serializeDoc(vDoc, true, vOut);
    return vOut.toByteArray();
  }
}
