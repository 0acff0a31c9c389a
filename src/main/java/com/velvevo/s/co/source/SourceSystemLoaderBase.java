package com.velvevo.s.co.source;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Base des loaders de systèmes de sources (voir SourceSystemBase) : la sous-classe crée le système
 * (fCurrentSystem) sur l'élément racine de la définition (isRootElt()) et le renseigne avec le
 * texte des éléments, collecté dans fBuf depuis le début de chaque élément.
 */
public abstract class SourceSystemLoaderBase extends FragmentSaxHandlerBase {

  protected SourceSystemBase fCurrentSystem = null;

  /** Propriétaire donné aux systèmes créés. */
  protected Object fOwner = null;

  /** Texte de l'élément en cours. */
  protected StringBuffer fBuf = new StringBuffer();

  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }

  public SourceSystemBase getSourceSystem() {
    return fCurrentSystem;
  }

  /**
   * Vide le texte collecté ; l'élément n'est pas traité à ce niveau.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Cleared at each start tag, so at an element's end fBuf holds only the text since the last
    // start tag, which is the text of a leaf element.
    fBuf.setLength(0);
    return false;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    // All character data is kept, whitespace included, so trim it when reading.
    fBuf.append(pCh, pStart, pLength);
  }
}
