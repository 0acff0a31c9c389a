package com.velvevo.serializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * Handler SAX d'un sérialiseur : reçoit les événements SAX (contenu et lexicaux) et accepte en plus
 * du texte et des commentaires sous forme de CharSequence, sans passer par un tableau de char.
 */
public interface ISerializerHandler extends ContentHandler, LexicalHandler {

  /**
   * Texte à écrire (échappé par le sérialiseur), comme characters(char[], int, int).
   */
  public void characters(CharSequence pStr) throws SAXException;

  /**
   * Commentaire à écrire, comme comment(char[], int, int).
   */
  public void comment(CharSequence pStr) throws SAXException;

}
