/*
 * Rebuilds a relative file-system source system from an XML root element: the element's start
 * creates a SourceSystemRelFS for the owner, and its end turns the buffered text into the root
 * path.
 */
package com.velvevo.s.co.sourcerel.fs;

import com.velvevo.s.co.source.SourceSystemLoaderBase;

import org.xml.sax.Attributes;

public class HRootSourceRelFSLoader extends SourceSystemLoaderBase{

  protected void xEndElement (String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(isRootElt()){
      ((SourceSystemRelFS) fCurrentSystem).setPhysicalPathRoot (fBuf.substring (0));
      ((SourceSystemRelFS) fCurrentSystem).initRoot ();
    }
  }
  
  @Override
  protected boolean xStartElement (String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    super.xStartElement (pUri, pLocalName, pQName, pAttributes);
    if(isRootElt()){
      fCurrentSystem = new SourceSystemRelFS(fOwner);
      return true;
    }
    return false;
  }
  

}
