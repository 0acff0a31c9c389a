package eu.velvevo.fw.util.xml;

import eu.velvevo.fw.initapp.SystemPropsParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base des handlers SAX qui traitent un fragment d'un document : le handler se place comme
 * ContentHandler du XMLReader (initSaxHandlerFor...), reçoit les événements du fragment par
 * xStartElement / xEndElement et, à la fin du fragment, rend le reader au handler qui l'avait et lui
 * passe l'événement de fin d'élément.
 * <br>Les noms de balise transmis sont ceux du parser (internés par HPoolXmlReader), ce qui permet
 * aux sous-classes de les comparer par ==.
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {

  protected XMLReader fXMLReader = null;

  /**
   * Handler à qui rendre le reader à la fin du fragment ; null pour un document complet
   * (initSaxHandlerForRoot).
   */
  protected ContentHandler fParentHandler = null;

  protected Object fContext = null;

  /**
   * Nombre d'éléments ouverts dans le fragment : 1 pour l'élément racine du fragment. Pour
   * initSaxHandlerForChildren, l'élément englobant compte comme racine (déjà ouverte).
   */
  protected int fDepth = 0;

  public FragmentSaxHandlerBase() {
  }

  public FragmentSaxHandlerBase(Object pContext) {
    fContext = pContext;
  }

  @Override
  public Object getContext() {
    return fContext;
  }

  public void setContext(Object pContext) {
    fContext = pContext;
  }

  @Override
  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    // Depth 0 with no parent: the document root brings the depth to 1, and the reader is never
    // handed back.
    xInstall(pReader, null, 0);
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // The previous handler is captured before setContentHandler replaces it.
    xInstall(pReader, pReader.getContentHandler(), 0);
    // That start event already went to the previous handler, so it is replayed here to count it as
    // the fragment root (depth 1).
    startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    // Depth 1 stands for the enclosing element already opened, so its end brings the depth to 0
    // and hands the reader back.
    xInstall(pReader, pReader.getContentHandler(), 1);
  }

  protected void xInstall(XMLReader pReader, ContentHandler pParentHandler, int pDepth) {
    fXMLReader = pReader;
    fParentHandler = pParentHandler;
    fDepth = pDepth;
    pReader.setContentHandler(this);
  }

  /**
   * Vrai pendant le traitement (début et fin) de l'élément racine du fragment.
   */
  public boolean isRootElt() {
    return fDepth == 1;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    // Incremented before xStartElement, so isRootElt() is true during the start of the root.
    fDepth++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException | RuntimeException e) {
      // SAX and runtime exceptions keep their type. Only other checked exceptions are wrapped with
      // the element name.
      throw e;
    } catch (Exception e) {
      throw new SAXException("Echec au traitement de l'élément '" + pQName + "'.", e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    try {
      xEndElement(pUri, pLocalName, pQName);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException("Echec au traitement de la fin de l'élément '" + pQName + "'.", e);
    }
    // Decremented after xEndElement, so isRootElt() is still true during the end of the root.
    fDepth--;
    if (fDepth == 0 && fParentHandler != null) {
      // Fin du fragment : le handler précédent reprend le reader et reçoit cette fin d'élément.
      ContentHandler vParent = fParentHandler;
      fParentHandler = null;
      fXMLReader.setContentHandler(vParent);
      // The previous handler received the start of this element, so it must also receive its end
      // to keep its own depth balanced.
      vParent.endElement(pUri, pLocalName, pQName);
    }
  }

  /**
   * Début d'un élément du fragment (isRootElt() indique la racine).
   * @return true si l'élément a été reconnu par ce handler ; la base ne reconnaît rien, ce qui
   * permet aux sous-classes d'enchaîner sur super.xStartElement().
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    return false;
  }

  /**
   * Fin d'un élément du fragment (isRootElt() indique la racine). Par défaut, rien à faire.
   */
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  /**
   * Valeur lue dans le fragment, ses propriétés système ({nom}) remplacées ; null reste null.
   */
  protected String replaceSystemProps(String pValue) {
    return pValue != null ? SystemPropsParser.replaceProps(pValue) : null;
  }

}
