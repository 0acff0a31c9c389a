package eu.velvevo.xml.serializer.xerces.impl;

/**
 * Canonization of the XML items before they are saved. The canonizers of the repository
 * (DOMCanonizerSc, SrcNodeCanonSc) take their mode from here, and a workspace gives the mode that
 * its items need (IHWorkspace.getXmlCanonizerMode).
 */
public class DOMCanonizer {

  /**
   * What the canonization may change in a document.
   */
  public enum ECanonizerMode {
    /** The whole canonical form: namespaces and the rest of the document. */
    normal,
    /** Only the namespace declarations are put in canonical form. */
    nsOnly
  }
}
