/*
 * Reads root-source definitions from XML for file-system mounts. The opening root tag creates an
 * empty HSourceFs for the current space, and the closing tag turns the collected text into its
 * canonical directory path before the parent class handles the end of the element.
 */
package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.HRootSourceLoader;

import java.io.File;

import org.xml.sax.Attributes;

public class HRootSourceFileSystemLoader extends HRootSourceLoader {

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pName) throws Exception {
    if (pLocalName.equals(fTagRoot)) {
      // The buffered text is taken as a path, and its canonical form becomes both root and current
      // element, so the source starts at its mount point.
      HSourceFs lSource = (HSourceFs) fCurrentRootSource;
      // L'uri correspond à l'url
      lSource.fRoot = new WSourceElemFs(new File(fBuf.substring(0)).getCanonicalPath());
      lSource.fElem = lSource.fRoot;
    }
    super.xEndElement(pUri, pLocalName, pName);
  }
  
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    if (pLocalName.equals(fTagRoot)) {
      // Les uri sont exprimés dans un système de fichiers
      fCurrentRootSource = new HSourceFs(fEspace);
      return true;
    } else {
      return super.xStartElement(pUri, pLocalName, pName, pAttributes);
    }
  }
  
}
