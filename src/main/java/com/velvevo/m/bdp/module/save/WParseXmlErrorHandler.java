/*
 * Records each SAX warning, error and fatal error as a content error on the item, with the parser
 * message and a line and column detail. Warnings and errors let parsing continue. Fatal errors are
 * rethrown after being recorded to stop it. If recording fails, that failure is wrapped in a
 * SAXException.
 */
package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHItem;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WParseXmlErrorHandler implements ErrorHandler {

  protected IHItem fItem = null;

  public WParseXmlErrorHandler(IHItem pItem) {
    fItem = pItem;
  }

  /**
   * Problème de grammaire : ajouté à l'item sans interrompre le parsing
   */
  @Override
  public void error(SAXParseException pException) throws SAXException {
    try {
      // The same code and detail are used for every severity, so warnings also appear as errors. A
      // detail looks like "Ligne: 12\nColonne: 5".
      fItem.hAddContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber()
          + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
    return;
  }

  @Override
  public void fatalError(SAXParseException pException) throws SAXException {
    try {
      fItem.hAddContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber()
          + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
    // Rethrowing the parser's exception ends the parse once the error is recorded.
    throw pException;
  }

  @Override
  public void warning(SAXParseException pException) throws SAXException {
    try {
      fItem.hAddContentError("system.module.files.parsexml.", pException.getMessage(), "Ligne: " + pException.getLineNumber()
          + "\nColonne: " + pException.getColumnNumber());
    } catch (Exception e) {
      throw new SAXException("Echec à l'ajout d'un erreur dans l'item" + fItem, e);
    }
  }
}
