package com.velvevo.m.co.univers;

import eu.velvevo.universe.UniverseSubLoaderBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base for SAX loaders that work on a universe, which must be set through hSetUnivers before use.
 * The universe config hands it its element (contenumgr, instancesmgr...) as a fragment
 * (setUniverse, initSaxHandlerForElement) : that element is its root tag.
 */
public abstract class HMgrLoader extends UniverseSubLoaderBase {
   
  protected IWUnivers fUnivers = null;

  protected String fTagRoot = null;
   
  public void hSetUnivers (IWUnivers aUnivers) {
    this.fUnivers = aUnivers;
  }

  public void setUniverse(IWUnivers pUniverse) {
    super.setUniverse(pUniverse);
    hSetUnivers(pUniverse);
  }

  public String hGetTagRoot() {
    return fTagRoot;
  }

  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    if (fDepth == 0) fTagRoot = pLocalName;
    super.startElement(pUri, pLocalName, pQName, pAttributes);
  }
  
}
