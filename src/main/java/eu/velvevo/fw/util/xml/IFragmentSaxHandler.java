package eu.velvevo.fw.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handler SAX qui prend en charge un fragment d'un document en cours de parsing : il se place comme
 * ContentHandler du XMLReader et rend la main au handler précédent à la fin du fragment.
 */
public interface IFragmentSaxHandler {

  /**
   * Le handler traite tout le document que le reader va parser (l'élément racine compris).
   */
  public void initSaxHandlerForRoot(XMLReader pReader);

  /**
   * Le handler traite l'élément dont le startElement vient d'être reçu par le handler courant du
   * reader, puis ses descendants ; à la fin de cet élément la main revient au handler courant.
   */
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;

  /**
   * Le handler traite les enfants de l'élément en cours (dont le startElement a déjà été reçu par
   * le handler courant du reader) ; à la fin de cet élément la main revient au handler courant.
   */
  public void initSaxHandlerForChildren(XMLReader pReader);

  /**
   * This is the reader set by the last initSaxHandlerFor... call, on which sub-handlers of the
   * same parse are installed.
   */
  public XMLReader getXMLReader();

  /**
   * Contexte de chargement transmis d'un handler à ses sous-handlers.
   */
  public Object getContext();

}
