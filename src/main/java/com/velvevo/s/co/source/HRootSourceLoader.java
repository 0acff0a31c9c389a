package com.velvevo.s.co.source;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import org.xml.sax.Attributes;

/**
 * Base des loaders de la source racine d'un espace : la sous-classe crée la source
 * (fCurrentRootSource) sur la balise racine (fTagRoot) et la renseigne avec le texte des
 * éléments, collecté dans fBuf depuis le début de chaque élément.
 */
public abstract class HRootSourceLoader extends HExtraitSaxHandler {

  /** Espace de stockage de la source chargée. */
  protected IHStockSpace fEspace = null;

  protected IHSource fCurrentRootSource = null;

  /** Texte de l'élément en cours. */
  protected StringBuffer fBuf = new StringBuffer();

  /**
   * Vide le texte collecté ; l'élément n'est pas traité à ce niveau.
   */
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // fBuf only holds text received since the latest start tag, so it gives the full text only at
    // the end of an element without children.
    fBuf.setLength(0);
    return false;
  }

  public void characters(char[] pCh, int pStart, int pLength) {
    // One element's text can arrive over several calls, hence the append.
    fBuf.append(pCh, pStart, pLength);
  }

}
