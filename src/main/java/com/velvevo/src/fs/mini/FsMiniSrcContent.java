/*
 * Exposes one file system path as source content by extending File, so status, size, times and
 * streams are read straight from disk. getAspect returns the object itself for the interfaces it
 * implements, and the absolute path for the alternate URL file path aspect. Writing methods create
 * missing parent folders and the file before opening a stream. Reading methods return null instead
 * of throwing when the path is not a readable file. Static helpers delete trees with retries and
 * find the newest modification time under a folder.
 */
package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.streams.IStreamsAspect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FsMiniSrcContent extends File
    implements
      ISrcContent,
      IAccessRightsAspect,
      IStreamsAspect,
      IRefreshAspect,
      IFieldsProviderAspect {

  protected FsMiniSrcContent(String pPathName) {
    super(pPathName);
  }
  
  protected FsMiniSrcContent(File pParent, String pUri) {
    super(pParent, pUri);
  }
  
  /**
   * Types are compared by identity, so only the shared definition objects match; any other type
   * gives null.
   */
  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType == IAccessRightsAspect.TYPE)
      return this;
    if (pType == IStreamsAspect.TYPE)
      return this;
    if (pType == IRefreshAspect.TYPE)
      return this;
    if (pType == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE)
      return getAbsolutePath();
    if (pType == IFieldsProviderAspect.TYPE)
      return this;
    if (pType == ISrcContent.TYPE)
      return this;
    return null;
  }

  // Le contenu n'est pas un corps dans l'arbre, on permet la création
  public boolean createAsFile() throws Exception {
    // Parents are made first because createNewFile fails when the folder is missing; the result is
    // false if the file already existed.
    getParentFile().mkdirs();
    return createNewFile();
  }
    
  // Le contenu n'est pas un corps dans l'arbre, on permet la création
  public boolean createAsFolder() throws Exception {
    // mkdirs gives false when the folder already exists, so true means this call made it.
    return mkdirs();
  }
  
  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  public int getContentSize() throws Exception {
    return (int)length();
  }

  // 1 : fichier, 2 : dossier, -1 : introuvable
  public int getContentStatus() throws Exception {
    // The file check comes first; a missing path, or one that is neither file nor folder, gives
    // -1.
    if (isFile()) return 1;
    if (isDirectory()) return 2;
    return -1;
  }
  
  public String getContentType() throws Exception {
    return null;
  }

  public long getLastModif() throws Exception {
    return lastModified();
  }

  public long getLastModifWithChildren() throws Exception {
    // Starting from zero makes the result the greatest modification time met during the walk.
    return xGetLastModifWithChilds(this, 0);
  }

  // pContentStatus : 0 tous les enfants, 2 les dossiers, sinon les fichiers
  public List<String> listChildrenNames(List pList, int pContentStatus) throws Exception {
    List<String> vList = null;
    // Status 0 keeps the names as list returns them, in no set order; a plain file or an
    // unreadable folder gives null.
    if (pContentStatus == 0) {
      String[] vNames = list();
      vList = (vNames == null) ? null : Arrays.asList(vNames);
    } else {
      // Other statuses test each child on disk, so entries that are neither files nor folders
      // appear in neither filtered list.
      File[] vChildren = listFiles();
      if (vChildren != null) {
        vList = new ArrayList(vChildren.length);
        int nbChild;
        if (pContentStatus == 2) {
          for (nbChild = 0; nbChild < vChildren.length; nbChild++) {
            if (vChildren[nbChild].isDirectory())
              vList.add(vChildren[nbChild].getName());
          }
        } else {
          for (nbChild = 0; nbChild < vChildren.length; nbChild++) {
            if (vChildren[nbChild].isFile())
              vList.add(vChildren[nbChild].getName());
          }
        }
      }
    }
    return vList;
  }

  // -------------------------------------------
  // Implémentation IStreamsAspect
  // -------------------------------------------
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    // Null, not an exception, when the path is missing, a folder, or unreadable.
    return (isFile() && canRead())
        ? (pBuffered ? new BufferedInputStream(new FileInputStream(this)) : new FileInputStream(this))
        : null;
  }

  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    // Creating the file first also builds missing parent folders; append false then truncates any
    // existing content.
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return (pBuffered ? new BufferedOutputStream(new FileOutputStream(this, false)) : new FileOutputStream(this, false));
  }

  public boolean removeSrc() throws Exception {
    // Allows up to four delete attempts, the first try plus three retries, as traced through the
    // counter in tryDeleteFiles.
    return tryDeleteFiles(this,3);
  }

  public OutputStream newOutputStreamAppend(boolean pBuffered) throws Exception {
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return (pBuffered ? new BufferedOutputStream(new FileOutputStream(this, true)) : new FileOutputStream(this, true));
  }

  public Reader newReader(String pEncoding) throws Exception {
    return (isFile() && canRead())
    ? (pEncoding == null ? new InputStreamReader(new FileInputStream(this)) : new InputStreamReader(new FileInputStream(this), pEncoding))
        : null;
  }

  public Writer newWriter(String pEncoding) throws Exception {
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new OutputStreamWriter(new FileOutputStream(this, false), pEncoding);
  }

  public Writer newWriterAppend(String pEncoding) throws Exception {
    if (!exists()) {
      getParentFile().mkdirs();
      createNewFile();
    }
    return new OutputStreamWriter(new FileOutputStream(this, true), pEncoding);
  }

  // 3 : lecture seule, 511 : lecture et écriture
  public int getRights() throws Exception {
    // Read only (3) just for an existing path that cannot be written; a missing path reports 511.
    return (!canWrite() && exists())? 3 : 511;
  }

  // -------------------------------------------
  // Implémentation IRefreshAspect
  // -------------------------------------------
  
 
  public boolean refresh() throws Exception {
    // Nothing is cached here, so there is nothing to reload and success is reported.
    return true;
  }

  public void fillFields(IFieldsCollector pFieldsCollector) throws Exception {
    SrcFeatureAlternateUrl.fillFields(this, pFieldsCollector);
  }

  // -------------------------------------------
  // Divers static de gestions des fichiers
  // -------------------------------------------
  public static boolean deleteFiles(File pFileToDelete) {
    // Depth first: children go before the directory, because delete fails on a non-empty
    // directory. Child failures are ignored. Only the directory's own delete decides the result.
    // A link to a directory is deleted as a file, not followed.
    if (pFileToDelete.isDirectory() && !Files.isSymbolicLink(pFileToDelete.toPath())) {
      // listFiles gives null for an unreadable folder; the folder's own delete is still tried and
      // fails if anything is left inside.
      File[] vChildren = pFileToDelete.listFiles();
      if (vChildren != null) {
        for (int cpt = 0; cpt < vChildren.length; cpt++) {
          deleteFiles (vChildren[cpt]);  // remove what is inside
        }
      }
      return pFileToDelete.delete(); // remove self
    } else {
      return pFileToDelete.delete();  // remove file
    }
  }
  public static boolean tryDeleteFiles(File pFileToDelete,int pNbTry) {
    int vCptTry=0;
    // Each failed attempt waits 10 ms. An interrupt during the pause is swallowed and still counts
    // as a retry.
    while (!deleteFiles(pFileToDelete)) {
      if (vCptTry >= pNbTry) return false;
      try {
        // Courte pause avant une nouvelle tentative
        Thread.sleep(10);
      }
      catch (Exception e) {
      }
      vCptTry++;
    }
    return true;
  }

  // -------------------------------------------
  // Divers
  // -------------------------------------------
  protected long xGetLastModifWithChilds(File pFile, long lastModif) {
    if (pFile.isDirectory()) {
      // A .svn folder returns the running value untouched, so nothing inside it can raise the
      // result.
      if (pFile.getName().equals(".svn"))
        return lastModif; /* on ne remonte pas la date des répertoire .svn */
      lastModif = Math.max(lastModif, lastModified());
      File[] vChilds = pFile.listFiles();
      if (vChilds == null) return lastModif;
      int vChildLength = vChilds.length;
      for (int i = 0; i < vChildLength; i++) {
        // Each child's time is folded in before recursing, so a child folder counts as well as its
        // contents; two file children at 5 and 9 raise the result to at least 9.
        long vChildLastModif = Math.max(lastModif, vChilds[i].lastModified());
        lastModif = xGetLastModifWithChilds(vChilds[i], vChildLastModif);
      }
      return lastModif;
    }
    return Math.max(lastModif, pFile.lastModified());
  }  
}
