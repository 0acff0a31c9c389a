/*
 * Presents a directory tree on disk as a navigable source: fRoot marks the mount point, fElem the
 * file or folder currently designated and fUri its slash-separated path below the root. Lookups
 * first normalise a requested path through wGetUri, which resolves aliases, the intern: prefix,
 * dot and dot-dot segments against fUri. They then build the element with xNewElemInRoot, which
 * refuses any result lying outside fRoot. Navigation methods return new HSourceFs objects sharing
 * the stock space, while content, metadata and write operations are delegated to fElem.
 */
package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.HSource;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

public class HSourceFs extends HSource {

  protected WSourceElemFs fRoot = null;
  protected WSourceElemFs fElem = null;

  /**
   * Derives root and uri from a bare path. The canonical path is walked up while each parent
   * exists, so the root is the highest existing ancestor and fUri is the remainder:
   * /data/site/a.html with every level present gives root / and fUri /data/site/a.html.
   * Backslashes become slashes and a leading slash is added.
   */
  public HSourceFs(IHStockSpace pStockSpace, String pUrl) throws Exception {
    super(pStockSpace);
    File lUrl = new File(pUrl).getCanonicalFile();
    fElem = new WSourceElemFs(lUrl.getCanonicalPath());
    File lRoot;
    // On remonte jusqu'au plus haut répertoire parent existant, qui sert de racine.
    while ((lRoot = lUrl.getParentFile()) != null && lRoot.exists()) {
      lUrl = lRoot;
    }
    String lRootPath = lUrl.getAbsolutePath();
    fUri = fElem.getCanonicalPath().substring(lRootPath.length());
    if (fUri.indexOf('\\') >= 0)
      fUri = fUri.replace('\\', '/');
    if (!fUri.startsWith("/")) {
      fUri = "/" + fUri;
    }
    fRoot = new WSourceElemFs(lRootPath);
  }

  /**
   * Builds the element from a root path and a uri below it. A null or empty uri is normalised to
   * /, and like / it designates the root itself.
   */
  public HSourceFs(IHStockSpace pStockSpace, String pRootUrl, String pUri) {
    super(pStockSpace);
    fUri = pUri;
    fRoot = new WSourceElemFs(pRootUrl);
    if (pUri == null || pUri.length() == 0) {
      fElem = fRoot;
      fUri = "/";
    } else if (pUri.equals("/")) {
      fElem = fRoot;
    } else {
      fElem = new WSourceElemFs(fRoot, pUri);
    }
  }

  /**
   * Leaves fRoot and fElem null; HRootSourceFileSystemLoader sets both when the root tag closes.
   */
  protected HSourceFs(IHStockSpace pStockSpace) {
    super(pStockSpace);
    fUri = "";
  }

  protected HSourceFs(IHStockSpace pStockSpace, WSourceElemFs pRoot, WSourceElemFs pElem, String pUri) {
    super(pStockSpace);
    fRoot = pRoot;
    fElem = pElem;
    fUri = pUri;
  }

  /**
   * Resolves pUri under fRoot and compares normalised absolute paths, returning null when the
   * result is not under the root. For example, root /srv with uri /../etc gives /etc and is
   * refused.
   */
  private WSourceElemFs xNewElemInRoot(String pUri) {
    WSourceElemFs lElem = new WSourceElemFs(fRoot, pUri);
    Path lRoot = fRoot.getAbsoluteFile().toPath().normalize();
    return lElem.getAbsoluteFile().toPath().normalize().startsWith(lRoot) ? lElem : null;
  }

  /**
   * Turns pNewUri into a uri relative to the root, or returns null when a .. segment climbs above
   * it. An absolute path starts empty. With pFromFile, a relative path starts from the folder of
   * fUri, meaning the part before its last slash, or empty when that slash is first; otherwise it
   * starts from fUri itself. Empty and single-dot segments are skipped, .. drops the last
   * component, and anything else is appended after a slash. Example: fUri /a/b.html, pFromFile
   * true, ../c.html gives /a, then empty, then /c.html.
   */
  protected String wGetUri(String pNewUri, boolean pFromFile) throws Exception {
    if (pNewUri == null || pNewUri.length() == 0) {
      return fUri;
    }
    if(fAliasResolver != null) {
      pNewUri = this.fAliasResolver.hResolveAlias(pNewUri);
    }
    if (pNewUri.startsWith("intern:")) {
      if (pNewUri.startsWith("intern:/")) {
        pNewUri = pNewUri.substring("intern:/".length());
      } else {
        pNewUri = pNewUri.substring("intern:".length());
      }
    }
    StringBuffer lUri = null;
    int lStart = 0;
    // A leading slash anchors at the root, and lStart skips it so the first segment does not come
    // out empty.
    if (pNewUri.charAt(0) == '/') {
      lUri = new StringBuffer(pNewUri.length());
      lStart = 1;
    } else if (pFromFile) {
      int lPos = fUri.lastIndexOf('/');
      if(lPos>0) {
        lUri = new StringBuffer(lPos+pNewUri.length());
        lUri.append(fUri.substring(0, lPos));
      } else {
        lUri = new StringBuffer(pNewUri.length());
      }
    } else {
      lUri = new StringBuffer(fUri.length() + pNewUri.length());
      lUri.append(fUri);
    }
    int lPos = pNewUri.indexOf('/', lStart);
    if (lPos < 0) {
      lPos = pNewUri.length();
    }
    while (lPos >= 0) {
      int lLenSousChaine = lPos - lStart;
      if (lLenSousChaine == 1 && pNewUri.charAt(lStart) != '.') {
        // S/
        lUri.append('/');
        lUri.append(pNewUri.charAt(lStart));
      } else if (lLenSousChaine == 2) {
        if (pNewUri.charAt(lStart) == '.' && pNewUri.charAt(lStart + 1) == '.') {
          // S/../
          int lPos2 = lUri.lastIndexOf("/");
          // Nothing is left to remove, so the path would leave the root and the lookup fails.
          if (lPos2 < 0) {
            return null;
          } else {
            lUri.setLength(lPos2);
          }
        } else {
          // S/XX/
          lUri.append('/');
          lUri.append(pNewUri.charAt(lStart));
          lUri.append(pNewUri.charAt(lStart + 1));
        }
      } else if (lLenSousChaine > 0) {
        // S/***/
        lUri.append('/');
        for (int lIdx = lStart; lIdx < lPos; lIdx++) {
          lUri.append(pNewUri.charAt(lIdx));
        }
      }
      // Reaching the end of the string stops the loop; otherwise the next segment runs from after
      // this slash to the next slash or the end.
      if (lPos == pNewUri.length()) {
        lPos = -1;
      } else {
        lStart = lPos + 1;
        lPos = pNewUri.indexOf('/', lStart);
        if (lPos < 0) {
          lPos = pNewUri.length();
        }
      }
    }
    return lUri.toString();
  }

  /**
   * Retourne le Service Source Element positionné à un uri relatif au répertoire de la source. Si le pNewUri est absolu, seul compte le répertoire initial du point de
   * montage
   */
  @Override
  public IHSourceElem hFindElemByPath(String pNewUri) throws Exception {
    // A null from wGetUri becomes the NULL element and an empty uri means the root. Any path
    // resolving outside the root also yields NULL.
    String lUri = wGetUri(pNewUri, false);
    if (lUri == null) {
      return IHSourceElem.NULL;
    }
    if (lUri.length() == 0) {
      return fRoot;
    } else {
      WSourceElemFs lElem = xNewElemInRoot(lUri);
      return lElem != null ? lElem : IHSourceElem.NULL;
    }
  }

  /**
   * Retourne le Service Source Element positionné à un uri relatif au répertoire du fichier courant de la source. Ie les pNewUri "fichier.html" et "./fichier.html" sont
   * identiques. Si le pNewUri absolu, seul compte le répertoire initial du point de montage
   * @see HSourceFs#hFindElemByUri(String)
   */
  @Override
  public IHSourceElem hFindElemByPathFromFile(String pNewUri) throws Exception {
    // Same resolution as hFindElemByPath but relative to the folder of the current file, so from
    // /a/b.html the path c.html gives /a/c.html.
    String lUri = wGetUri(pNewUri, true);
    if (lUri == null) {
      return IHSourceElem.NULL;
    }
    if (lUri.length() == 0) {
      return fRoot;
    } else {
      WSourceElemFs lElem = xNewElemInRoot(lUri);
      return lElem != null ? lElem : IHSourceElem.NULL;
    }
  }

  /**
   * Retourne un Service Source Element associé à l'uri relatif à la racine de la source. Si le pUri est null ou vide, le Service Source Element positionné le point de
   * montage du Service Source est reournée
   * @throws Exception
   */
  @Override
  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    // The uri is used directly, without alias or dot handling, but xNewElemInRoot still rejects
    // results outside the root.
    if (pUri == null || pUri.length() == 0) {
      return fRoot;
    } else {
      WSourceElemFs lElem = xNewElemInRoot(pUri);
      return lElem != null ? lElem : IHSourceElem.NULL;
    }
  }

  /**
   * Retourne une HSource dont la racine est l'élément désigné par pUri
   */
  @Override
  public final IHSource hFindRootSource(String pUri) throws Exception {
    // The found element becomes both root and current element with an empty uri, so later absolute
    // paths resolve from it rather than from the original mount point.
    String lNewUri = wGetUri(pUri, false);
    if (lNewUri == null) {
      return IHSource.NULL;
    }
    WSourceElemFs lFile;
    if (lNewUri.length() == 0) {
      lFile = fRoot;
    } else {
      lFile = xNewElemInRoot(lNewUri);
      if (lFile == null) {
        return IHSource.NULL;
      }
    }
    return new HSourceFs(fStockSpace, lFile, lFile, "");
  }

  @Override
  public final IHSource hFindSource(String pUri) throws Exception {
    String lNewUri = wGetUri(pUri, false);
    if (lNewUri == null) {
      return IHSource.NULL;
    }
    WSourceElemFs lFile;
    if (lNewUri.length() == 0) {
      lFile = fRoot;
    } else {
      lFile = xNewElemInRoot(lNewUri);
      if (lFile == null) {
        return IHSource.NULL;
      }
    }
    // Unlike hFindRootSource, the original root is kept and the resolved uri recorded, so the new
    // source can still navigate the whole tree.
    return new HSourceFs(fStockSpace, fRoot, lFile, lNewUri);
  }

  @Override
  public IHSource hFindSourceFromFile(String pUri) throws Exception {
    // Relative paths here start from the folder of the current file rather than from fUri itself.
    String lNewUri = wGetUri(pUri, true);
    if (lNewUri == null) {
      return IHSource.NULL;
    }
    WSourceElemFs lFile;
    if (lNewUri.length() == 0) {
      lFile = fRoot;
    } else {
      lFile = xNewElemInRoot(lNewUri);
      if (lFile == null) {
        return IHSource.NULL;
      }
    }
    return new HSourceFs(fStockSpace, fRoot, lFile, lNewUri);
  }

  @Override
  public final int hListSourceChilds(List pListe) throws Exception {
    int lReturn = 0;
    // File.list returns null when fElem is not a listable directory, leaving pListe untouched.
    String[] lListe = fElem.list();
    if (lListe != null) {
      int lLenDir = fUri.length() + 1;
      for (int i = 0; i < lListe.length; i++) {
        String lName = lListe[i];
        WSourceElemFs lChild = new WSourceElemFs(fElem, lName);
        StringBuffer lSb = new StringBuffer(lLenDir + lName.length());
        // A child uri is the parent uri plus a slash and the name, so a child b of /a gets /a/b.
        lSb.append(fUri).append('/').append(lName);
        pListe.add(new HSourceFs(fStockSpace, fRoot, lChild, lSb.toString()));
      }
    }
    // The count stays 0; -1 is returned only when the element does not exist.
    if (lReturn == 0 && hGetStatus() == -1)
      lReturn = -1;
    return lReturn;
  }

  @Override
  public final InputStream hGetInputStream() throws Exception {
    return fElem.hGetInputStream();
  }

  @Override
  public final OutputStream hGetOutputStream() throws Exception {
    return fElem.hGetOutputStream();
  }

  @Override
  public final OutputStream hGetOutputStreamAppend() throws Exception {
    return fElem.hGetOutputStreamAppend();
  }

  @Override
  public final List hGetNameChilds(int pCatElems, IHSourceFilterName pFilter) throws Exception {
    return fElem.hGetNameChilds(pCatElems, pFilter);
  }

  @Override
  public final long hGetLastModif() throws Exception {
    return fElem.hGetLastModif();
  }

  @Override
  public final long hGetLastModifWithChilds() throws Exception {
    return fElem.hGetLastModifWithChilds();
  }

  @Override
  public final int hGetSize() throws Exception {
    return fElem.hGetSize();
  }

  @Override
  public final int hGetStatus() throws Exception {
    return fElem.hGetStatus();
  }

  @Override
  public final String hGetUrlFileFormat() throws Exception {
    return fElem.hGetUrlFileFormat();
  }

  @Override
  public final String hGetUrlHttpFormat() throws Exception {
    return fElem.hGetUrlHttpFormat();
  }

  @Override
  public final boolean hNewFile() throws Exception {
    return fElem.hNewFile();
  }

  @Override
  public final boolean hNewFolder() throws Exception {
    return fElem.hNewFolder();
  }

  @Override
  public final boolean hRemove() throws Exception {
    return fElem.hRemove();
  }

  @Override
  public final IHStream hTransform(HTransformParams pParams) throws Exception {
    return fElem.hTransform(pParams);
  }

  @Override
  public final Reader hGetReader() throws Exception {
    return fElem.hGetReader();
  }

  @Override
  public final Writer hGetWriter() throws Exception {
    return fElem.hGetWriter();
  }

  @Override
  public final Writer hGetWriterAppend() throws Exception {
    return fElem.hGetWriterAppend();
  }

  @Override
  public final Object hReadObject() throws Exception {
    return fElem.hReadObject();
  }

  @Override
  public final void hWriteObject(Object pObject) throws Exception {
    fElem.hWriteObject(pObject);
  }

  /**
   * On serialization the source is replaced by what the stock space builds from its uri and
   * timestamp; without a stock space it is written as null.
   */
  protected final Object writeReplace() throws ObjectStreamException {
    if (fStockSpace != null) {
      return fStockSpace.wWriteReplace(fUri, fTimeStamp);
    } else {
      return null;
    }
  }

  public String toString() {
    return new StringBuffer().append("<source uri=\"").append(fUri).append("\" url=\"").append(fElem.getAbsolutePath()).append("\"/>").toString();
  }

  @Override
  public int hGetRights() throws Exception {
    return fElem.hGetRights();
  }

}
