/*
 * Writes a node tree as a zip archive to an output stream. It writes an optional root folder entry
 * first, then the tree walked depth-first, then the manifest files added beforehand. The source,
 * root folder name and filter are fields set by the constructor or the setters. writeIn uses these
 * fields, while zipSrcNode replaces the source and filter with its own arguments before walking.
 * xZip compares each folder with fSource, so the walk's root adds no folder entry of its own.
 * Folder entries are stored with size and CRC zero, and file entries use the stream's default
 * method.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.walkers.ISrcFilterNode;

import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.stream.bytes.OutputStreamByteStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipperSrc extends OutputStreamByteStream {

  /**
   * The CRC of zero bytes is 0. A STORED entry must have its size and CRC set before putNextEntry,
   * which lets folder entries be written with no data.
   */
  protected static final long EMPTY_CRC = (long)0;

  protected ISrcNode fSource = null;

  protected String fRootFolder = null;

  protected ISrcFilterNode fFilter = null;

  /** Fichiers ajoutés à l'archive après l'arborescence, chacun au chemin de son uri. */
  protected List<ISrcNode> fManifests = null;

  public ZipperSrc(ISrcNode pSource, String pRootFolderName, ISrcFilterNode pFolderFilter) {
    fSource = pSource;
    fRootFolder = pRootFolderName;
    fFilter = pFolderFilter;
  }

  public ZipperSrc() {
    super();
  }

  public void zipSrcNode(ISrcNode pSrcNode, ISrcFilterNode pFilter, OutputStream pOut) throws Exception {
    ZipOutputStream zipOut = new ZipOutputStream(pOut);
    try {
      fSource = pSrcNode;
      fFilter = pFilter;
      String path = ""; //$NON-NLS-1$
      if (fRootFolder != null) {
        // With a root folder "site", path becomes "site/", and a file "a.txt" directly under the
        // source becomes "site/a.txt".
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
          ZipEntry vEntry = new ZipEntry(xManifestPath(vManifest, path));
          // -1 : date inconnue, l'entrée garde celle de son écriture.
          if (vManifest.getLastModif() >= 0) vEntry.setTime(vManifest.getLastModif());
          zipOut.putNextEntry(vEntry);
          // A null stream leaves the entry empty.
          InputStream vIn = vManifest.newInputStream(false);
          if (vIn != null) StreamUtils.write(vIn, zipOut);
        }
      }
    } finally {
      // finish writes the central directory without closing pOut, so closing the stream stays with
      // the caller, even when an exception is thrown.
      zipOut.finish();
    }
  }

  protected void xZip(ISrcNode pSrcNode, ZipOutputStream pZipOut, String pPath) throws Exception {
    // Only status 1 (file) and status 2 (folder) produce entries. A node with any other status is
    // skipped, along with everything below it.
    int status = pSrcNode.getContentStatus();
    // 1 : fichier
    if (status == 1) {
      ZipEntry entry = new ZipEntry(pPath.concat(pSrcNode.getSrcName()));
      entry.setTime(pSrcNode.getLastModif());
      pZipOut.putNextEntry(entry);

      InputStream in = pSrcNode.newInputStream(false);
      if (in != null)
        StreamUtils.write(in, pZipOut);
    // 2 : dossier
    } else if (status == 2) {
      // This is an identity check. The root's children go directly under pPath, and the root
      // folder entry, if any, was already written by zipSrcNode.
      if (pSrcNode != fSource) {
        String srcName = pSrcNode.getSrcName();
        // For example, "site/" with a folder named "img" gives "site/img/".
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
        // A null filter accepts every child. A rejected folder drops its whole subtree.
        if (fFilter == null || fFilter.isNodeAccepted(child)) {
          xZip(child, pZipOut, pPath);
        }
      }
    }
  }

  @Override
  public void writeIn(OutputStream pOut) throws Exception {
    // The source must be set first, either in the constructor or with setSrcNode, when the
    // no-argument constructor was used.
    zipSrcNode(fSource, fFilter, pOut);
  }

  /**
   * Ajoute un fichier à l'archive, hors de l'arborescence zippée : il est écrit après elle, sous le
   * dossier racine, au chemin de son uri (la racine de l'uri étant celle de l'archive).
   */
  public void addManifest(ISrcNode pNode) {
    if (fManifests == null) fManifests = new ArrayList<ISrcNode>();
    // Manifests pile up across calls and are written in the order they were added, each time the
    // archive is written.
    fManifests.add(pNode);
  }

  /** Nom de l'entrée d'un fichier ajouté par addManifest : pPath puis son uri sans le '/' initial. */
  protected String xManifestPath(ISrcNode pNode, String pPath) {
    String vUri = pNode.getSrcUri();
    // For example, the uri "/META-INF/x" with path "site/" gives "site/META-INF/x".
    return pPath.concat(vUri.startsWith("/") ? vUri.substring(1) : vUri);
  }

  /** Racine de l'arborescence à zipper */
  public void setSrcNode(ISrcNode pSrcNode) {
    fSource = pSrcNode;
  }

  public void setRootFolderName(String pRootFolderName) {
    fRootFolder = pRootFolderName;
  }

  public void setSrcFilterNode(ISrcFilterNode pFolderFilter) {
    fFilter = pFolderFilter;
  }

}
