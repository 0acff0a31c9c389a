package com.velvevo.src.system;

import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

/**
 * Base des loaders de systèmes de sources. La sous-classe crée le système (fCurrentSystem) sur
 * l'élément racine de la définition (isRootElt()) et le renseigne avec les éléments suivants ; le
 * texte d'un élément s'obtient par saveCharacters() à son début puis getCharacters() à sa fin.
 */
public abstract class SrcSystemLoaderBase extends FragmentSaxHandlerBase implements ISrcSystemLoader {

  protected ISrcSystem fCurrentSystem = null;

  protected Object fOwner = null;

  /** Document qui contient la définition. */
  protected ISrcNode fCurrentDocSource = null;

  /** Texte en cours de collecte, null hors collecte. */
  protected StringBuilder fCharacters = null;

  public void setOwner(Object pOwner) {
    fOwner = pOwner;
  }

  public Object getOwner() {
    return fOwner;
  }

  public void setSourceDefinition(ISrcNode pSourceDefinition) {
    fCurrentDocSource = pSourceDefinition;
  }

  public ISrcSystem getSrcSystem() {
    return fCurrentSystem;
  }

  /**
   * Commence la collecte du texte de l'élément courant.
   */
  protected void saveCharacters() {
    // Starting again discards text not yet read, so collections cannot nest: an inner element's
    // saveCharacters loses the outer text.
    fCharacters = new StringBuilder();
  }

  /**
   * Termine la collecte commencée par saveCharacters().
   * 
   * @return le texte collecté, null si aucune collecte n'était en cours.
   */
  protected String getCharacters() {
    String vText = fCharacters != null ? fCharacters.toString() : null;
    // Collection stops here, so text after the element's end is not appended.
    fCharacters = null;
    return vText;
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    // SAX may split one text node into several calls, so the pieces are appended. Text outside a
    // collection is dropped.
    if (fCharacters != null) fCharacters.append(pCh, pStart, pLength);
  }
}
