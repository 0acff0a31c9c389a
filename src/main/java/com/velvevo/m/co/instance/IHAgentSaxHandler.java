package com.velvevo.m.co.instance;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Lecteur propre à un agent lors du chargement d'une instance : il reçoit, comme un document, les
 * événements des éléments contenus dans l'élément de l'agent.
 */
public interface IHAgentSaxHandler {

  /**
   * Begins and ends the stream of events of the agent element's children, not of a whole file.
   */
  public void startDocument() throws SAXException;

  public void endDocument() throws SAXException;

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException;

  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException;

  public void characters(char[] pChars, int pStart, int pLength) throws SAXException;
}
