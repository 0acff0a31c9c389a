/*
 * Reads a module declaration from SAX events and, inside an xsl element, compiles the embedded
 * stylesheet into Templates attached to that module. A module element fetches the HModuleRenameXsl
 * registered under its code on the item type, or creates and registers one. An xsl element opens a
 * TemplatesHandler, and every later SAX event is forwarded to it until the matching end tag. The
 * module element must come before the closing xsl tag, because that tag writes the compiled
 * Templates into fModule.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.xsldtm.xalan.processor.TransformerFactoryImpl;

import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Loader du Module de la transformation des entreposages sous forme de XSLT
 */
public class HModuleRenameXslLoader extends HModuleLoader {
  public static final String TAG_XSL = "xsl";
  
  protected HModuleRenameXsl fModule = null;
  protected TemplatesHandler fXslParser = null;
  /**
   * Counts the elements opened inside the xsl element and not yet closed, so an inner element
   * named xsl is forwarded instead of ending the capture. For <xsl><a><b/></a></xsl>, a and b
   * raise it to 2, their end tags bring it back to 0, and only then does the end of xsl finish the
   * stylesheet.
   */
  protected int fXslDepth = 0;
  
  @Override
  public boolean hIsActiveForRepository() {
    return true;
  }
  
  @Override
  protected boolean xStartElement(String uri, String localName, String name, Attributes attributes) throws Exception {
    // While capturing, every element belongs to the stylesheet, even one named module or xsl.
    if (fXslParser != null) {
      fXslDepth++;
      fXslParser.startElement(uri, localName, name, attributes);
    } else if ("module".equals(localName)) {
      String vCode = attributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCode);
      // Reusing the module already registered under this code makes repeated declarations fill the
      // same instance.
      if (vModule instanceof HModuleRenameXsl) {
        fModule = (HModuleRenameXsl) vModule;
      } else {
        fModule = new HModuleRenameXsl(fItemType, vCode);
        fItemType.wSetModule(vCode, fModule);
      }
    } else if (TAG_XSL.equals(localName)) {
      // A fresh handler is made for each xsl element, and startDocument must come before the first
      // forwarded element.
      fXslParser = (new TransformerFactoryImpl()).newTemplatesHandler();
      fXslParser.startDocument();
      fXslDepth = 0;
    }
    return true;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (fXslParser != null) {
      fXslParser.characters(ch, start, length);
    } else
      super.characters(ch, start, length);
  }
  
  @Override
  protected void xEndElement(String uri, String localName, String name) throws Exception {
    if (fXslDepth > 0) {
      fXslDepth--;
      fXslParser.endElement(uri, localName, name);
    } else if (fXslParser != null && TAG_XSL.equals(localName)) {
      // getTemplates is read only after endDocument, and clearing the handler sends later
      // callbacks back to the superclass.
      fXslParser.endDocument();
      fModule.fXsl = fXslParser.getTemplates();
      fXslParser = null;
    } else
      super.xEndElement(uri, localName, name);
  }
  
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (fXslParser != null) {
      fXslParser.endPrefixMapping(prefix);
    } else
      super.endPrefixMapping(prefix);
  }
  
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    if (fXslParser != null) {
      fXslParser.ignorableWhitespace(ch, start, length);
    } else
      super.ignorableWhitespace(ch, start, length);
  }
  
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    if (fXslParser != null) {
      fXslParser.processingInstruction(target, data);
    } else
      super.processingInstruction(target, data);
  }
  
  @Override
  public void setDocumentLocator(Locator locator) {
    if (fXslParser != null) {
      fXslParser.setDocumentLocator(locator);
    } else
      super.setDocumentLocator(locator);
  }
  
  @Override
  public void skippedEntity(String name) throws SAXException {
    if (fXslParser != null) {
      fXslParser.skippedEntity(name);
    } else
      super.skippedEntity(name);
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    if (fXslParser != null) {
      fXslParser.startPrefixMapping(prefix, uri);
    } else
      super.startPrefixMapping(prefix, uri);
  }
  
}
