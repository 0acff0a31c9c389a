/*
 * Writes a source tree as a zip archive. hZip opens a ZipOutputStream over the caller's stream,
 * and xZip walks the tree depth first. Status 1 sources become file entries with their content,
 * and status 2 sources become folder entries before their filtered children are visited. hWriteIn
 * runs the same walk using the source, filter and root folder set beforehand through the setters.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.fw.utils.stream.HStream;
import com.velvevo.s.fw.utils.stream.HVirtualStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HZipper extends HVirtualStream {
  /**
   * Folder entries hold no data, and the CRC-32 of zero bytes is 0.
   */
  private static final long EMPTY_CRC       = 0;

  protected IHSource fSource     = null;
  protected String   fRootFolder = null;
  protected IHSourceFilter fFilter = null;

  public void hZip(IHSource pSource, IHSourceFilter pFilter, OutputStream pOut) throws Exception {
    ZipOutputStream zipOut = new ZipOutputStream(pOut);
    try {
      fSource = pSource;
      fFilter = pFilter;
      String pathPrecedent = "";
      if(fRootFolder != null){
        // With root folder "out", a folder source holding a.txt and folder d with b.txt yields
        // out/, out/a.txt, out/d/ and out/d/b.txt; without a root folder the same tree yields
        // a.txt, d/ and d/b.txt.
        pathPrecedent = fRootFolder + "/";
        ZipEntry entree = new ZipEntry(pathPrecedent);
        entree.setTime(pSource.hGetLastModif());
        entree.setSize(0);
        // STORED entries must have size and CRC set before putNextEntry, or ZipOutputStream
        // rejects them.
        entree.setMethod(ZipOutputStream.STORED);
        entree.setCrc(EMPTY_CRC);
        zipOut.putNextEntry(entree);
      }
      xZip(pSource, zipOut, pathPrecedent);
    } finally {
      // finish writes the zip directory but leaves pOut open for the caller to close.
      zipOut.finish();
    }
  }

  protected void xZip(IHSource pSource, ZipOutputStream pZipOut, String pPathPrecedent) throws Exception {
    // Sources with any other status, such as HSourceNull's -1, add nothing to the archive.
    int status = pSource.hGetStatus();
    String pathParcouru;
    if(status == 1){
      pathParcouru = pPathPrecedent + pSource.hGetName();
      ZipEntry entree = new ZipEntry(pathParcouru);
      entree.setTime(pSource.hGetLastModif());
      pZipOut.putNextEntry(entree);
      InputStream is = pSource.hGetInputStream();
      // A null stream still leaves an empty file entry.
      if(is != null){
        HStream.hWrite(is, pZipOut);
      }
    } else if(status == 2){
      pathParcouru = pPathPrecedent;
      // The root source itself gets no folder entry of its own
      if(pSource != fSource) {
        String nomPartiel = pSource.hGetName();
        StringBuffer buf = new StringBuffer(pPathPrecedent.length() + nomPartiel.length() + 1).append(pPathPrecedent).append(nomPartiel).append('/');
        pathParcouru = buf.toString();
        ZipEntry entree = new ZipEntry(pathParcouru);
        entree.setTime(pSource.hGetLastModif());
        entree.setSize(0);
        entree.setMethod(ZipOutputStream.STORED);
        entree.setCrc(EMPTY_CRC);
        pZipOut.putNextEntry(entree);
      }
      List childs = new ArrayList();
      pSource.hListSourceChilds(childs, fFilter);
      for(int i = 0; i < childs.size(); i++){
        xZip((IHSource)childs.get(i), pZipOut, pathParcouru);
      }
    }
  }
  @Override
  public void hWriteIn(OutputStream pOut) throws Exception {
    hZip(fSource, fFilter, pOut);
  }

  public void hSetSource(IHSource pSource){
    fSource = pSource;
  }

  public void hSetRootFolderName(String pRootFolder){
    fRootFolder = pRootFolder;
  }

  public void hSetFilter(IHSourceFilter pFilter){
    fFilter = pFilter;
  }
}
