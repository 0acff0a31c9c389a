package eu.velvevo.commons.util.xml;

import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Recopie en XML (texte et valeurs d'attribut échappés) le fragment qu'il traite dans un
 * StringBuilder. Avec initSaxHandlerForChildren seuls les enfants de l'élément en cours sont écrits ;
 * avec initSaxHandlerForElement ou initSaxHandlerForRoot l'élément racine l'est aussi.
 * <br>Le StringBuilder n'est pas vidé entre deux fragments : les fragments successifs s'y ajoutent.
 */
public class FragmentSaxHandlerToXml extends FragmentSaxHandlerBase {

  protected StringBuilder fStringBuilder = new StringBuilder(256);

  protected XmlWriterAppendable fWriter = null;

  protected boolean fRootIncluded = true;

  /**
   * Déclarations {prefix, uri} reçues par startPrefixMapping, écrites en attributs xmlns sur le
   * prochain élément écrit.
   */
  protected List<String[]> fPrefixMappings = new ArrayList<>();

  public StringBuilder getStringBuilder() {
    return fStringBuilder;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    fRootIncluded = true;
    super.initSaxHandlerForRoot(pReader);
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    fRootIncluded = true;
    super.initSaxHandlerForElement(pReader, pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fRootIncluded = false;
    super.initSaxHandlerForChildren(pReader);
  }

  @Override
  protected void xInstall(XMLReader pReader, ContentHandler pParentHandler, int pDepth) {
    // Rebuilt for each fragment over the same builder, so output from successive fragments is
    // appended.
    fWriter = new XmlWriterAppendable(fStringBuilder);
    // Mappings left pending by a previous fragment are dropped.
    fPrefixMappings.clear();
    super.xInstall(pReader, pParentHandler, pDepth);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    Attributes vAtts = pAttributes;
    // startPrefixMapping comes just before the startElement of the element it scopes, so the
    // pending mappings belong to this element.
    if (!fPrefixMappings.isEmpty()) {
      AttributesImpl vWithNs = new AttributesImpl();
      for (String[] vMapping : fPrefixMappings) {
        // The empty prefix is the default namespace: ("", u) gives xmlns="u" and ("x", u) gives
        // xmlns:x="u".
        String vName = vMapping[0].length() == 0 ? "xmlns" : "xmlns:" + vMapping[0];
        vWithNs.addAttribute("", vName, vName, "CDATA", vMapping[1]);
      }
      for (int i = 0; i < pAttributes.getLength(); i++) {
        // Les déclarations déjà transmises en attributs (namespace-prefixes) ne sont pas doublées.
        if (vWithNs.getIndex(pAttributes.getQName(i)) < 0)
          vWithNs.addAttribute(pAttributes.getURI(i), pAttributes.getLocalName(i), pAttributes.getQName(i), pAttributes.getType(i), pAttributes.getValue(i));
      }
      // Cleared so that each declaration is written once, on the element that opens its scope.
      fPrefixMappings.clear();
      vAtts = vWithNs;
    }
    fWriter.startElement(pUri, pLocalName, pQName, vAtts);
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    // En mode enfants, la fin de l'élément englobant (racine) n'appartient pas au fragment écrit.
    if (fRootIncluded || !isRootElt())
      fWriter.endElement(pUri, pLocalName, pQName);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // Un texte vide (Piccolo en émet) ne doit pas fermer la balise ouverte : <a/> reste vide.
    if (fDepth > 0 && pLength > 0)
      fWriter.characters(pCh, pStart, pLength);
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) throws SAXException {
    // Written like normal text so the copied fragment keeps its layout.
    characters(pCh, pStart, pLength);
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    fPrefixMappings.add(new String[] { pPrefix, pUri });
  }

}
