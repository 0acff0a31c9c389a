package eu.velvevo.fw.stream.chars;

import java.io.Reader;
import java.io.Writer;

import org.xml.sax.ContentHandler;

/**
 * A character source that can be read as a Reader, written into a Writer or a SAX handler, or
 * turned into a clob.
 */
public interface ICharStream {

  /**
   * Retourne un flux d'entrée stream en mode pull sur le stream
   * 
   * @param pCloseWhenInputStreamIsClosed déclanche une demande de fermeture du stream source lorsque l'inputStream est fermé
   * @return
   * @throws Exception
   */
  Reader getReader(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Ajout la destruction par le contenu et une efficacité maximale
   * 
   * @param pStream
   * @throws Exception
   */
  void writeIn(Writer pStream) throws Exception;

  /**
   * Ecrit le contenu du stream dans un contentHandler SAX
   * 
   * @param pContentHandler
   * @throws Exception
   */
  void writeToSaxHandler(ContentHandler pContentHandler) throws Exception;

  /**
   * Transform en clob. Efficacité maximale lorsque c'est le cas, sinon case départ vers conso
   * 
   * @return
   * @throws Exception
   */
  IClob transformAsClob() throws Exception;

  /**
   * indique au clob qu'il peut détruire ses mécanismes internes. il ne peut donc plus etre utilisé.
   */
  void closeStream();
}
