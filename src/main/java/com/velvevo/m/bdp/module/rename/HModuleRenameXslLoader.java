/*
 * Loads a rename module from descriptor SAX events and compiles its stylesheet inline. The module
 * element selects or creates the HModuleRenameXsl. An xsl element opens a Xalan TemplatesHandler,
 * and every following SAX event is forwarded to it until the matching xsl end tag. fXslDepth
 * counts the nested elements inside the xsl element, so that only its own end tag closes the
 * handler and stores the Templates in fModule.fXsl.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HModuleRenameXslLoader extends  HModuleLoader {

  public static final String TAG_XSL    = "xsl";

  protected HModuleRenameXsl    fModule    = null;
  protected TemplatesHandler  fXslParser = null;
  protected int               fXslDepth  = 0;

  public boolean hIsActiveForRepository() {
    return true;
  }

  protected boolean xStartElement(String nsUri, String localName, String rawName, Attributes atts) throws Exception {
    // This is checked first so that elements inside the stylesheet, even ones named module or xsl,
    // go to the handler.
    if(fXslParser != null) {
      fXslDepth++;
      fXslParser.startElement(nsUri, localName, rawName, atts);
    } else if("module".equals(localName)) {
      String vCode = atts.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCode);
      if(vModule instanceof HModuleRenameXsl) {
        fModule = (HModuleRenameXsl)vModule;
      } else {
        fModule = new HModuleRenameXsl(fItemType, vCode);
        fItemType.wSetModule(vCode, fModule);
      }
    } else if(TAG_XSL.equals(localName)) {
      // The xsl element itself is not forwarded; the handler receives startDocument, then the
      // stylesheet's root element as its first element.
      SAXTransformerFactory vTransfoFactory = (SAXTransformerFactory) new TransformerFactoryImpl();
      fXslParser = vTransfoFactory.newTemplatesHandler();
      fXslParser.startDocument();
      fXslDepth = 0;
    }
    return true;
  }

  // ******** redirection vers xslParser si non null, traitement standard sinon ********

  public void characters(char ch[], int start, int length) throws SAXException {
    if(fXslParser != null) {
      fXslParser.characters(ch, start, length);
    } else {
      super.characters(ch, start, length);
    }
  }

  protected void xEndElement(String nsUri, String localName, String qName) throws Exception {
    // A depth above zero means the end tag belongs to a nested element. E.g. for xsl containing
    // xsl:stylesheet with one xsl:template, the depth rises to 2 and returns to 0, so the next end
    // tag named xsl finishes the stylesheet.
    if(fXslDepth > 0) {
      fXslDepth--;
      fXslParser.endElement(nsUri, localName, qName);
    } else if(fXslParser != null && TAG_XSL.equals(localName)) {
      fXslParser.endDocument();
      fModule.fXsl = fXslParser.getTemplates();
      // Clearing the handler returns later events to normal processing.
      fXslParser = null;
    } else {
      super.xEndElement(nsUri, localName, qName);
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    if(fXslParser != null) {
      fXslParser.endPrefixMapping(prefix);
    } else {
      super.endPrefixMapping(prefix);
    }
  }

  public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
    if(fXslParser != null) {
      fXslParser.ignorableWhitespace(ch, start, length);
    } else {
      super.ignorableWhitespace(ch, start, length);
    }
  }

  public void processingInstruction(String target, String data) throws SAXException {
    if(fXslParser != null) {
      fXslParser.processingInstruction(target, data);
    } else {
      super.processingInstruction(target, data);
    }
  }

  public void setDocumentLocator(Locator locator) {
    if(fXslParser != null) {
      fXslParser.setDocumentLocator(locator);
    } else {
      super.setDocumentLocator(locator);
    }
  }

  public void skippedEntity(String name) throws SAXException {
    if(fXslParser != null) {
      fXslParser.skippedEntity(name);
    } else {
      super.skippedEntity(name);
    }
  }

  /**
   * Prefix mappings reported before the stylesheet's root element also reach the handler, because
   * fXslParser already exists at that point.
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if(fXslParser != null) {
      fXslParser.startPrefixMapping(prefix, uri);
    } else {
      super.startPrefixMapping(prefix, uri);
    }
  }
}
