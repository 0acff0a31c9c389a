package eu.velvevo.xml.parser;

import org.xml.sax.SAXException;

/**
 * Levée par un handler SAX pour arrêter le parsing dès qu'il a lu ce qu'il cherchait ; l'appelant
 * du parse l'intercepte et garde ce qui a été lu.
 */
public class StopParseException extends SAXException {

  private static final long serialVersionUID = 1L;

  /**
   * Default message; the parse caller catches this exception and keeps what the handler had read.
   */
  public StopParseException() {
    super("Parsing stopped by the handler.");
  }

  public StopParseException(String pMessage) {
    super(pMessage);
  }

}
