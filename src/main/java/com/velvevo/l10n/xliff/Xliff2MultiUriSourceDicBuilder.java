package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.dictionaries.AgregatedDictionary;
import com.velvevo.l10n.dictionaries.SimpleDictionary;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler SAX qui lit un fichier XLIFF en un dictionnaire : un dictionnaire simple par élément file,
 * réservé aux commandes de l'uri de son attribut original (toutes les uris sans cet attribut).
 * Chaque trans-unit qui a une target non vide y met la traduction sous son id, à défaut sous son
 * texte source.
 */
public class Xliff2MultiUriSourceDicBuilder extends DefaultHandler {

  protected AgregatedDictionary fDictionary = new AgregatedDictionary();

  protected SimpleDictionary fCurrentDictionary;

  protected boolean fInUnit;

  protected String fUnitId;

  protected StringBuilder fSource;

  protected StringBuilder fTarget;

  /** Texte en cours de lecture (source ou target), null ailleurs. */
  protected StringBuilder fText;

  public IL10nDictionary getDictionary() {
    return fDictionary;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
    // Without namespace processing the local name is empty and the qualified name is used;
    // namespaces are never checked.
    String vName = pLocalName != null && !pLocalName.isEmpty() ? pLocalName : pName;
    if (vName.equals("file")) {
      fCurrentDictionary = new SimpleDictionary();
      String vOriginal = pAttributes.getValue("original");
      // Quoting makes the original match literally, even with regex characters such as '.'.
      if (vOriginal != null) fCurrentDictionary.setFilterOnUri(Pattern.compile(Pattern.quote(vOriginal)));
      String vLanguage = pAttributes.getValue("target-language");
      if (vLanguage != null) fCurrentDictionary.setDefaultIsoLanguage(vLanguage);
      // Dictionaries are added in file order, as soon as each file starts.
      fDictionary.add(fCurrentDictionary);
    } else if (vName.equals("trans-unit")) {
      fInUnit = true;
      fUnitId = pAttributes.getValue("id");
      fSource = null;
      fTarget = null;
    } else if (vName.equals("source") && fInUnit) {
      // source and target outside a trans-unit are ignored; fText routes characters to whichever
      // is open.
      fText = fSource = new StringBuilder();
    } else if (vName.equals("target") && fInUnit) {
      fText = fTarget = new StringBuilder();
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    // SAX may split one text into several calls, hence the appending.
    if (fText != null) fText.append(pCh, pStart, pLength);
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    String vName = pLocalName != null && !pLocalName.isEmpty() ? pLocalName : pName;
    if (vName.equals("source") || vName.equals("target")) {
      fText = null;
    } else if (vName.equals("trans-unit")) {
      // Units with no or empty target, or outside any file, add nothing. The id wins over the
      // source text as key.
      if (fCurrentDictionary != null && fTarget != null && fTarget.length() > 0) {
        String vKey = fUnitId != null ? fUnitId : (fSource != null ? fSource.toString() : null);
        if (vKey != null) fCurrentDictionary.put(vKey, fTarget.toString());
      }
      fInUnit = false;
    } else if (vName.equals("file")) {
      // Units met after this and before the next file are dropped.
      fCurrentDictionary = null;
    }
  }

}
