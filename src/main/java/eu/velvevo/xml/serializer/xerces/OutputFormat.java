package eu.velvevo.xml.serializer.xerces;

/**
 * Format de sortie du sérialiseur XML (celui de Xerces) : méthode, encodage, indentation, puis
 * conservation des blancs (setPreserveSpace), etc.
 */
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {

  /**
   * @param pMethod "xml", "html", "xhtml" ou "text"
   * @param pEncoding encodage de la sortie (UTF-8 si null)
   * @param pIndenting true pour indenter la sortie
   */
  public OutputFormat(String pMethod, String pEncoding, boolean pIndenting) {
    // The arguments go unchanged to the Xerces format, so pMethod should be a Method constant such
    // as Method.XML.
    super(pMethod, pEncoding, pIndenting);
  }
}
