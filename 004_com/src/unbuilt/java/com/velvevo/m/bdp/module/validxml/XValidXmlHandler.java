/*
 * Reports SAX parse problems on the item being filled and exposes the prolog values the parser
 * recorded. Errors and warnings are stored with the parser's message plus a line and column
 * detail, and parsing continues. A fatal error is stored and then rethrown so the parse stops. If
 * storing on the item fails, a new SAXParseException carrying that failure is thrown instead.
 */
package com.velvevo.m.bdp.module.validxml;

import com.bluecast.xml.Piccolo;
import com.velvevo.m.bdp.item.IHItem;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XValidXmlHandler extends DefaultHandler {

  protected IHItem fItem = null;
  protected Piccolo fParser = null;

  public XValidXmlHandler(Piccolo xiParser, IHItem xiItem) {
    fItem = xiItem;
    fParser = xiParser;
  }

  @Override
  public void error(SAXParseException e) throws SAXParseException {
    try {
      fItem.hAddContentError("system.module.valid", e.getMessage(), "Ligne: " + e.getLineNumber() + "\nColonne: " + e.getColumnNumber());
    } catch (Exception ex) {
      throw new SAXParseException("Echec à l'ajout d'une erreur dans l'item.", null, ex);
    }
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXParseException {
    try {
      fItem.hAddContentError("system.module.valid", e.getMessage(), "Ligne: " + e.getLineNumber() + "\nColonne: " + e.getColumnNumber());
    } catch (Exception ex) {
      throw new SAXParseException("Echec à l'ajout d'une erreur fatale dans l'item.", null, ex);
    }
    // Rethrowing ends the parse. In HModuleValidXml.hFillItem the exception lands in the generic
    // catch, which adds a second error and skips the controls.
    throw e;
  }

  @Override
  public void warning(SAXParseException e) throws SAXParseException {
    try {
      fItem.hAddContentWarning("system.module.valid", e.getMessage(), "Ligne: " + e.getLineNumber() + "\nColonne: " + e.getColumnNumber());
    } catch (Exception ex) {
      throw new SAXParseException("Echec à l'ajout d'une alerte dans l'item.", null, ex);
    }
  }

  public String getVersion() {
    return fParser.getVersion();
  }

  public String getDeclaredEncoding() {
    return fParser.getDeclaredEncoding();
  }

  public String getEncoding() {
    return fParser.getEncoding();
  }

}
