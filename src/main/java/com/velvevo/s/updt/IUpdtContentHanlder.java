package com.velvevo.s.updt;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Lecture de la déclaration d'une ressource (élément res) au sein d'un autre document xml.
 */
public interface IUpdtContentHanlder {

  /**
   * Prend la main sur le reader à l'élément donné et la rend à pParentHandler à la fin de cet
   * élément.
   */
  public void parseResourceDefinition(XMLReader pReader, ContentHandler pParentHandler, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;
}
