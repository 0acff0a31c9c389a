/*
 * Exposes the entries of a zip archive, read from a source node, as folder and file contents
 * addressed by uri. The first lookup builds a map from uri to content. It opens the node's file
 * path directly or a temporary copy of the node's stream. Later lookups reuse that map until
 * refresh sees a changed last-modified date on the archive node and clears it. Each file content
 * reopens the archive for every stream it hands out, and closes the archive when that stream is
 * closed. Index building and refresh are synchronized on the server instance.
 */
package com.velvevo.src.zip;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.helpers.base.SrcContentFileBase;
import com.velvevo.src.helpers.base.SrcContentFolderBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serveur des fichiers et dossiers contenus dans une archive zip (le contenu d'un nœud source) :
 * l'entrée "a/b.txt" de l'archive a l'uri "/a/b.txt", la racine de l'archive l'uri "".
 * <br>L'index des entrées est relu quand la date du contenu de l'archive change (refresh).
 */
public class UnzipTransformSrcServer implements ISrcServer, IRefreshAspect {

  /**
   * Node whose content is the archive; its last-modified date decides when the index must be
   * rebuilt.
   */
  protected final ISrcNode fZipSrc;

  /** Contenus de l'archive par uri, null tant qu'elle n'a pas été lue. */
  protected Map<String, ISrcContent> fContents = null;

  protected File fZipFile = null;

  /** Copie locale de l'archive quand sa source n'est pas un fichier, à supprimer. */
  protected boolean fZipFileIsTemp = false;

  /**
   * Last-modified date of the archive node taken when the index was built; -1 before the first
   * build.
   */
  protected long fZipLastModif = -1;

  public UnzipTransformSrcServer(ISrcNode pZipSrc) {
    fZipSrc = pZipSrc;
  }

  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    // Only the server and refresh aspects are served, both by this same object; any other aspect
    // gives null.
    if (pAspectDef == ISrcServer.TYPE || pAspectDef == IRefreshAspect.TYPE) return this;
    return null;
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    // Uris absent from the index give ISrcContent.NULL instead of null, so callers need not test
    // for null.
    ISrcContent vContent = xGetContents().get(pUri);
    return vContent != null ? vContent : ISrcContent.NULL;
  }

  /**
   * L'index est relu au prochain accès si l'archive a changé.
   */
  public synchronized boolean refresh() throws Exception {
    // A refresh before the first read does nothing; clearing also deletes a temporary copy, and
    // the index is rebuilt lazily on the next lookup.
    if (fContents != null && fZipSrc.getLastModif() != fZipLastModif) xClear();
    return true;
  }

  protected synchronized Map<String, ISrcContent> xGetContents() throws Exception {
    if (fContents != null) return fContents;
    // The date is taken before reading, so a change made while the archive is read makes the next
    // refresh clear the index again.
    fZipLastModif = fZipSrc.getLastModif();
    // When the node maps to a local file path the archive is opened in place; otherwise its stream
    // is copied to a temporary file, since ZipFile reads from a file.
    String vPath = SrcFeatureAlternateUrl.getFilePath(fZipSrc);
    if (vPath != null) {
      fZipFile = new File(vPath);
    } else {
      fZipFile = File.createTempFile("unzip", ".zip");
      fZipFileIsTemp = true;
      try (InputStream vIn = fZipSrc.newInputStream(false)) {
        Files.copy(vIn, fZipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Map<String, ISrcContent> vContents = new HashMap<String, ISrcContent>();
    // The root "" is always present, so every top-level entry finds a parent folder in
    // xAddToParents.
    vContents.put("", new ZipFolderContent());
    try (ZipFile vZip = new ZipFile(fZipFile)) {
      Enumeration<? extends ZipEntry> vEntries = vZip.entries();
      while (vEntries.hasMoreElements()) {
        ZipEntry vEntry = vEntries.nextElement();
        String vName = vEntry.getName();
        // Directory names end with "/"; stripping it turns "a/" into "/a", the same form as the
        // parent uris cut by xAddToParents.
        if (vEntry.isDirectory()) vName = vName.substring(0, vName.length() - 1);
        String vUri = "/" + vName;
        // Only files get their content here; folder contents are created by xAddToParents, which
        // also creates folders the archive never lists.
        if (!vEntry.isDirectory()) vContents.put(vUri, new ZipEntryContent(vEntry));
        xAddToParents(vContents, vUri, vEntry.isDirectory());
      }
    }
    // The map is stored only once complete, so a failure while reading leaves fContents null and
    // the next lookup reads again.
    return fContents = vContents;
  }

  /**
   * Déclare pUri dans son dossier parent, en créant les dossiers intermédiaires absents de l'archive.
   */
  protected void xAddToParents(Map<String, ISrcContent> pContents, String pUri, boolean pIsFolder) {
    if (pIsFolder) {
      // A folder already present, listed earlier or created as a parent, stops here, so its name
      // is not added twice to its parent.
      if (pContents.containsKey(pUri)) return;
      pContents.put(pUri, new ZipFolderContent());
    }
    // Every uri starts with "/", so a slash is always found. Example: "/a/b/c.txt" with no
    // directory entries recurses on "/a/b" then "/a". "a" goes under the root, "b" under "/a" and
    // "c.txt" under "/a/b".
    int vPos = pUri.lastIndexOf('/');
    String vParentUri = pUri.substring(0, vPos);
    if (vParentUri.length() > 0) xAddToParents(pContents, vParentUri, true);
    // The parent is the root or was just created by the recursive call, both ZipFolderContent.
    ZipFolderContent vParent = (ZipFolderContent) pContents.get(vParentUri);
    vParent.fChildren.add(pUri.substring(vPos + 1));
    if (pIsFolder) vParent.fFolders.add(pUri.substring(vPos + 1));
  }

  protected void xClear() {
    // Only a temporary copy is deleted; a file the node pointed to is left in place.
    if (fZipFileIsTemp) fZipFile.delete();
    fZipFile = null;
    fZipFileIsTemp = false;
    fContents = null;
  }

  // -------------------------------------------
  // Contenus de l'archive
  // -------------------------------------------
  protected class ZipFolderContent extends SrcContentFolderBase {
    /**
     * Child names in archive order; fFolders holds those among them that are folders.
     */
    protected final List<String> fChildren = new ArrayList<String>();

    protected final List<String> fFolders = new ArrayList<String>();

    @Override
    public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
      // Names are appended to the caller's list when one is given.
      if (pList == null) pList = new ArrayList<String>();
      for (String vChild : fChildren) {
        // Status 1 keeps children that are not folders and status 2 keeps folders; any value other
        // than 0 and 2 behaves like 1.
        boolean vIsFolder = fFolders.contains(vChild);
        // 0 : tous, 1 : fichiers, 2 : dossiers
        if (pContentStatus == 0 || (pContentStatus == 2) == vIsFolder) pList.add(vChild);
      }
      return pList;
    }
  }

  protected class ZipEntryContent extends SrcContentFileBase {
    protected final ZipEntry fEntry;

    protected ZipEntryContent(ZipEntry pEntry) {
      fEntry = pEntry;
    }

    public InputStream newInputStream(boolean pBuffered) throws Exception {
      // Each stream opens its own ZipFile on the current archive file; close is replaced so that
      // closing the stream closes that ZipFile, which also closes the entry stream.
      final ZipFile vZip = new ZipFile(fZipFile);
      InputStream vIn = new FilterInputStream(vZip.getInputStream(fEntry)) {
        @Override
        public void close() throws IOException {
          vZip.close();
        }
      };
      return pBuffered ? new BufferedInputStream(vIn) : vIn;
    }

    public int getContentSize() throws Exception {
      // ZipEntry.getSize is -1 when the archive does not record the size.
      return (int) fEntry.getSize();
    }

    @Override
    public long getLastModifWithChildren() throws Exception {
      // Entry modification time in milliseconds, -1 when the archive does not record it.
      return fEntry.getTime();
    }
  }
}
