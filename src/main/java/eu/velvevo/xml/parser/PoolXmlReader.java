package eu.velvevo.xml.parser;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import org.xml.sax.XMLReader;

/**
 * Pool de XMLReader (sans chargement de DTD externe), adossé à HPoolXmlReader : les noms transmis
 * aux handlers sont internés.
 */
public class PoolXmlReader {

  /**
   * Backed by the process-wide HPoolXmlReader.
   */
  protected static final PoolXmlReader sSingleton = new PoolXmlReader(HPoolXmlReader.hGet());

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  protected final HPoolXmlReader fPool;

  public PoolXmlReader(HPoolXmlReader pPool) {
    fPool = pPool;
  }

  /**
   * Reader à rendre par freeXmlReader une fois le parsing fini.
   */
  public XMLReader popXmlReader(boolean pNamespaces) {
    try {
      // The pool's checked exception becomes an unchecked one, so callers need not declare it.
      return fPool.hGetXmlReader(pNamespaces, false);
    } catch (Exception e) {
      throw new IllegalStateException("No XMLReader available (namespaces=" + pNamespaces + ").", e);
    }
  }

  /**
   * Reader qui retourne de lui-même au pool à la fin d'un parse qui aboutit.
   */
  public XMLReader popXmlReaderAutoPooling(boolean pNamespaces) {
    try {
      return fPool.hGetXmlReaderAutoPooling(pNamespaces, false);
    } catch (Exception e) {
      throw new IllegalStateException("No XMLReader available (namespaces=" + pNamespaces + ").", e);
    }
  }

  /**
   * Every reader from popXmlReader must come back here, typically in a finally block.
   */
  public void freeXmlReader(XMLReader pReader) {
    fPool.hFreeXmlReader(pReader);
  }

}
