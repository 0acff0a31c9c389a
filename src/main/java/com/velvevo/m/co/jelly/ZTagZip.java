package com.velvevo.m.co.jelly;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.jelly.XMLOutput;

/**
 * <p>
 * Cette tag génère un fichier zip zippant le fichier ou le répertoire demandé en attribut.
 * </p>
 * <p>
 * Les attributs :
 * <ul>
 * <li><b>src : </b> (Object) Peut etre une source (IHSource), un File ou le chemin du fichier ou du répertoire à
 * zipper.</li>
 * <li><b>dst : </b> (Object) Peut etre une source simple (IHSourceElem), un File ou le chemin du fichier zip à créer.</li>
 * <li><b>pathRoot : </b> (String,facultatif) La racine des répertoires du zip,permet d'ajouter une arborescence au zip sans changer
 * les noms de dossier des fichiers sources.</li> 
 * </ul>
 * </p> 
 */
public class ZTagZip extends ZTag {

  /**
   * CRC of zero bytes. STORED entries must declare their size and CRC before they are written, so
   * folder entries use this value.
   */
  private static final long EMPTY_CRC = new CRC32().getValue();

  protected Object fSrc = null;
  protected Object fDst = null;
  protected String fPathRoot = "";

  @Override
  protected void xDoTag(XMLOutput output) throws Exception {
    // If the source or the destination is missing, the tag creates no zip and reports nothing.
    if ((fDst == null) || (fSrc == null)) return;

    OutputStream os = null;

    // Ouverture du fichier de destination
    if (fDst instanceof String) {
      File dst = new File((String) fDst);
      File dstParent = dst.getParentFile();
      // Only a String path gets its parent directories created.
      if (dstParent != null) dstParent.mkdirs();
      os = new BufferedOutputStream(new FileOutputStream(dst));
    } else if (fDst instanceof File) {
      os = new BufferedOutputStream(new FileOutputStream((File) fDst));
    } else if (fDst instanceof IHSourceElem) {
      os = ((IHSourceElem) fDst).hGetOutputStream();
    }
    ZipOutputStream zipStream = new ZipOutputStream(os);
    zipStream.setMethod(ZipOutputStream.DEFLATED);

    try {
      String nomDir = "";

      long time = System.currentTimeMillis();
      // pathRoot, récupération du nom des répertoires du pathRoot et enrichissement avec des signes /
      if ((fPathRoot != null) && (fPathRoot.length() > 0)) {
        StringTokenizer tokenizer = new StringTokenizer(fPathRoot, "/");
        while (tokenizer.hasMoreTokens()) {
          nomDir += tokenizer.nextToken() + "/";
          xAddFolder(zipStream, nomDir, time);
        }
      }
      if (fSrc instanceof IHSource) {
        int etatFichier = ((IHSource) fSrc).hGetStatus();
        // Status 2 is treated as a folder and 1 as a file. For a folder, only its children are
        // added, so the folder's own name is absent from the zip. Any other status only logs a
        // warning, and the zip still gets written with just the pathRoot folders.
        if (etatFichier == 2) {
          List listEnfants = new ArrayList();
          ((IHSource) fSrc).hListSourceChilds(listEnfants);
          for (int i = 0; i < listEnfants.size(); i++) { // Ajout de chaque enfant au zip
            xZipFile((IHSource) listEnfants.get(i), zipStream, nomDir);
          }
        } else if (etatFichier == 1) {
          xZipFile((IHSource) fSrc, zipStream, nomDir);
        } else HLogMgr.hPublishTrace("La source " + fSrc + " n'existe pas.", "Warning");
      } else {
        File srcf = null;
        if (fSrc instanceof String) {
          srcf = new File((String) fSrc);
        } else srcf = (File) fSrc;
        if (srcf.exists()) {
          if (srcf.isDirectory()) {
            File[] files = srcf.listFiles();
            for (int i = 0; i < files.length; i++) { // Ajout de chaque enfant au zip
              xZipFile(files[i], zipStream, nomDir);
            }
          } else xZipFile(srcf, zipStream, nomDir);
        } else {
          HLogMgr.hPublishTrace("La source " + srcf.getCanonicalPath() + " n'existe pas.", "Warning");
        }
      }
    } finally {
      // Closing the zip also closes the destination stream, including one from an IHSourceElem.
      zipStream.close();
    }
  }

  /**
   * Walks the tree depth-first. A folder entry ending in "/" is written before its children, and
   * names are joined with "/".
   */
  protected void xZipFile(File file, ZipOutputStream zipStream, String nomDir) throws Exception {
    // Si c'est un dossier, on continue la descente
    if (file.isDirectory()) {
      nomDir += file.getName() + "/";
      xAddFolder(zipStream, nomDir, file.lastModified());
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; i++) { // Ajout de chaque enfant au zip
        xZipFile(files[i], zipStream, nomDir);
      }
      return;
    }
    nomDir += file.getName();
    ZipEntry ze = new ZipEntry(nomDir);
    ze.setTime(file.lastModified());
    ze.setSize(file.length());
    zipStream.putNextEntry(ze);
    HStream.hWrite(new FileInputStream(file), zipStream);
  }

  protected void xZipFile(IHSource sourceAZipper, ZipOutputStream zipStream, String nomDir) throws Exception {
    // Si c'est un dossier, on continue la descente
    if (sourceAZipper.hGetStatus() == 2) {
      nomDir += sourceAZipper.hGetName() + "/";
      xAddFolder(zipStream, nomDir, sourceAZipper.hGetLastModif());
      List listEnfants = new ArrayList();
      sourceAZipper.hListSourceChilds(listEnfants);
      for (int i = 0; i < listEnfants.size(); i++) { // Ajout de chaque enfant au zip
        xZipFile((IHSource) listEnfants.get(i), zipStream, nomDir);
      }
      return;
    }
    nomDir += sourceAZipper.hGetName();
    ZipEntry ze = new ZipEntry(nomDir);
    ze.setTime(sourceAZipper.hGetLastModif());
    ze.setSize(sourceAZipper.hGetSize());
    zipStream.putNextEntry(ze);
    HStream.hWrite(sourceAZipper.hGetInputStream(), zipStream);
  }

  protected void xAddFolder(ZipOutputStream zipStream, String dir, long time) throws Exception {
    ZipEntry ze = new ZipEntry(dir);
    ze.setTime(time);
    ze.setSize(0);
    // Folders are stored rather than deflated, so size 0 and the empty CRC must be set here.
    ze.setMethod(ZipEntry.STORED);
    ze.setCrc(EMPTY_CRC);
    zipStream.putNextEntry(ze);
  }

  public Object getSrc() {
    return fSrc;
  }

  public void setSrc(Object src) {
    fSrc = src;
  }

  public Object getDst() {
    return fDst;
  }

  public void setDst(Object dst) {
    fDst = dst;
  }

  public String getPathRoot() {
    return fPathRoot;
  }

  public void setPathRoot(String pathRoot) {
    fPathRoot = pathRoot;
  }
}
