/*
 * Builds the same archive layout as its parent, but writes it with Apache Ant's zip stream so that
 * entry names are encoded in a chosen charset, Cp437 unless set otherwise. zipSrcNode repeats the
 * parent's steps with the Ant entry and stream types. Because xZip here takes the Ant stream type,
 * it overloads the parent's xZip rather than overriding it, and this zipSrcNode calls only this
 * version. Manifests, the root folder and the filter behave as they do in the parent.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import eu.velvevo.fw.stream.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class ZipperSrcFreeEncoding extends ZipperSrc {

  /**
   * The static default is read when each instance is created, so changing it affects only
   * instances built afterwards.
   */
  public static String sFileNameEncoding = "Cp437"; //$NON-NLS-1$  
  
  protected String fFileNameEncoding = sFileNameEncoding;
  
  public ZipperSrcFreeEncoding(ISrcNode pSource, String pRootFolderName, ISrcFilterNode pFolderFilter) {
    super(pSource, pRootFolderName, pFolderFilter);
  }

  public ZipperSrcFreeEncoding(ISrcNode pSource, String pRootFolderName, ISrcFilterNode pFolderFilter, String pFileNameEncoding) {
    super(pSource, pRootFolderName, pFolderFilter);
    // This overrides the default for this instance only. The setter can also change it before the
    // archive is written.
    fFileNameEncoding = pFileNameEncoding;
  }

  public ZipperSrcFreeEncoding() {
    super();
  }

  public String getFileNameEncoding() {
    return fFileNameEncoding;
  }

  public void setFileNameEncoding(String pFileNameEncoding) {
    fFileNameEncoding = pFileNameEncoding;
  }

  @Override
  public void zipSrcNode(ISrcNode pSrcNode, ISrcFilterNode pFilter, OutputStream pOut) throws Exception {
    ZipOutputStream zipOut = new ZipOutputStream(pOut);
    // The encoding is set before any entry is written, so every name in the archive, the root
    // folder included, uses the same charset.
    zipOut.setEncoding(fFileNameEncoding);
    try {
      fSource = pSrcNode;
      fFilter = pFilter;
      String path = ""; //$NON-NLS-1$
      if (fRootFolder != null) {
        path = fRootFolder.concat("/");
        ZipEntry rootEntry = new ZipEntry(path);
        rootEntry.setTime(pSrcNode.getLastModif());
        rootEntry.setSize(0);
        rootEntry.setMethod(ZipEntry.STORED);
        rootEntry.setCrc(EMPTY_CRC);
        zipOut.putNextEntry(rootEntry);
      }
      xZip(pSrcNode, zipOut, path);
      if (fManifests != null) {
        for (ISrcNode vManifest : fManifests) {
          // Manifest names are built as in the parent, for example "site/" with uri "/a.txt" gives
          // "site/a.txt", and are encoded with the chosen charset.
          ZipEntry vEntry = new ZipEntry(xManifestPath(vManifest, path));
          // -1 : date inconnue, l'entrée garde celle de son écriture.
          if (vManifest.getLastModif() >= 0) vEntry.setTime(vManifest.getLastModif());
          zipOut.putNextEntry(vEntry);
          InputStream vIn = vManifest.newInputStream(false);
          if (vIn != null) StreamUtils.write(vIn, zipOut);
        }
      }
    } finally {
      // As in the parent, finish completes the archive without closing pOut.
      zipOut.finish();
    }
  }

  protected void xZip(ISrcNode pSrcNode, ZipOutputStream pZipOut, String pPath) throws Exception {
    int status = pSrcNode.getContentStatus();
    // 1 : fichier
    if (status == 1) {
      // The file name is encoded with the charset set on the stream.
      ZipEntry entry = new ZipEntry(pPath.concat(pSrcNode.getSrcName()));
      entry.setTime(pSrcNode.getLastModif());
      pZipOut.putNextEntry(entry);

      InputStream in = pSrcNode.newInputStream(false);
      if (in != null)
        StreamUtils.write(in, pZipOut);
    // 2 : dossier
    } else if (status == 2) {
      // The walk's root gets no folder entry here either, because only the names of its children
      // are added to pPath.
      if (pSrcNode != fSource) {
        String srcName = pSrcNode.getSrcName();
        pPath = new StringBuilder(pPath.length() + srcName.length() + 1).append(pPath).append(srcName).append('/').toString();
        ZipEntry folderEntry = new ZipEntry(pPath);
        folderEntry.setTime(pSrcNode.getLastModif());
        folderEntry.setSize(0);
        folderEntry.setMethod(ZipEntry.STORED);
        folderEntry.setCrc(EMPTY_CRC);
        pZipOut.putNextEntry(folderEntry);
      }
      List<ISrcNode> list = new ArrayList<ISrcNode>();
      pSrcNode.listChildrenNodes(list);
      for (int i = 0; i < list.size(); i++) {
        ISrcNode child = list.get(i);
        // A null filter accepts every child. A rejected folder is skipped with its whole subtree.
        if (fFilter == null || fFilter.isNodeAccepted(child)) {
          xZip(child, pZipOut, pPath);
        }
      }
    }
  }
}
