/*
 * Serves and updates the content of repository items stored on a file system; each item is looked
 * up by id in the repository's fItems cache and is backed by an IHSource tree. Reads return either
 * the raw source or, when transform parameters are given, a file produced by xGetTransformation.
 * That method runs the transformer once per operation and source modification time, and records
 * the result in an index file in the item's transformation cache folder. Listings walk source
 * children and turn their URIs into paths relative to the item root. Writes and the multi-resource
 * conversion change the source tree and register the item cache with the XTransactionFs
 * transaction passed in.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemcontent.IHResourceProps;
import com.velvevo.m.bdp.itemcontent.base.XResource;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class HContentAccessFs implements IHContentAccess {
  /**
   * Repository whose fItems array is indexed by item id. A null slot means the item is unknown,
   * and the methods then return null or 0 or throw, while an id outside the array throws an index
   * error.
   */
  protected HRepositoryFsBase fRepos = null;

  public HContentAccessFs(HRepositoryFsBase pRepository) {
    fRepos = pRepository;
  }
  /**
   * Only the selectors "folder" and "videomp7" are multi-stream. The check is case-sensitive, and
   * any other value, null included, gives false.
   */
  public final boolean hIsMultiStream(String pSelector) throws Exception {
    return "folder".equals(pSelector) || "videomp7".equals(pSelector);
  }

  @Override
  public final InputStream hReadStream(int pIdItem, String pSelector, String pUriRes, HTransformParams pTransformParams, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return null; }
    // Without transform parameters the raw source is read. A non-empty pUriRes is expected to
    // start with a separator, which is dropped before the path lookup, so "/a/b" looks up "a/b"
    // under the item.
    if (pTransformParams == null) {
      final IHSourceElem vSource = pUriRes != null && pUriRes.length() != 0 ? vCache.fSource.hFindElemByPath(pUriRes.substring(1)) : vCache.fSource;
      return vSource.hGetInputStream();
    }
    File vTransf = xGetTransformation(vCache, pUriRes, pTransformParams);
    // The transformed file is opened again on each call, and the caller must close the stream.
    // Null means no transformer matched the parameters.
    if (vTransf != null) { return new BufferedInputStream(new FileInputStream(vTransf)); }
    return null;
  }

  @Override
  public final String hGetUrlFileFormat(int pIdItem, String pSelector, String pUriRes, HTransformParams pTransformParams, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return null; }
    if (pTransformParams == null) {
      final IHSourceElem vSource = pUriRes != null && pUriRes.length() != 0 ? vCache.fSource.hFindElemByPath(pUriRes.substring(1)) : vCache.fSource;
      return vSource.hGetUrlFileFormat();
    }
    File vTransf = xGetTransformation(vCache, pUriRes, pTransformParams);
    // For a transformation this gives the canonical path of the cached result file, not a location
    // in the source.
    if (vTransf != null) { return vTransf.getCanonicalPath(); }
    return null;
  }

  @Override
  public final IHResourceDef hGetResourceDef(int pIdItem, String pSelector, String pUriRes, HTransformParams pTransformParams, IHTransaction pTransaction) throws Exception {
    XResource vRes = null;
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return null; }
    if (pTransformParams == null) {
      IHSource vSource;
      // Only a URI longer than one character that starts with '/' addresses a sub-resource.
      // Anything else, including null, "" or "/", describes the item root.
      if (pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
        // A trailing '/' asks for a folder, so the source must have status 2; without it, status 1
        // is required, and any other status returns null.
        if (pUriRes.charAt(pUriRes.length() - 1) == '/') {
          vSource = vCache.fSource.hFindSource(pUriRes.substring(1, pUriRes.length() - 1));
          if (vSource.hGetStatus() != 2) { return null; }
          vRes = new XResource();
          // The URI is rebuilt relative to the item root: with a root URI "R" and a source URI
          // "R/a/b", the result is "/a/b", with "/" appended for folders.
          vRes.hSetUriRes(vSource.hGetUri().substring(vCache.fSource.hGetUri().length()).concat("/"));
        } else {
          vSource = vCache.fSource.hFindSource(pUriRes.substring(1));
          if (vSource.hGetStatus() != 1) { return null; }
          vRes = new XResource();
          vRes.hSetUriRes(vSource.hGetUri().substring(vCache.fSource.hGetUri().length()));
        }
      } else {
        vSource = vCache.fSource;
        vRes = new XResource();
        vRes.hSetUriRes(".");// XXX analyser sur les reponsabilié des ua si besoin de / . ou path uri ou "" ou null
      }
      vRes.hSetIdItem(pIdItem);
      // The date includes children, so a folder counts as modified whenever anything under it
      // changes.
      vRes.hSetLastModif(new Date(vSource.hGetLastModifWithChilds()));
      vRes.hSetLength(vSource.hGetSize());
      // The folder flag is set only when the size is zero; otherwise the XResource keeps its
      // default.
      if (vRes.hGetLength() == 0) {
        vRes.hSetIsFolder(vSource.hGetStatus() == 2);
      }
    } else {
      File vTransf = xGetTransformation(vCache, pUriRes, pTransformParams);
      if (vTransf == null) { return null; }
      vRes = new XResource();
      vRes.hSetUriRes(pUriRes);
      vRes.hSetIdItem(pIdItem);
      // A transformed resource keeps the requested URI and takes its date from the item root. Its
      // length is that of the cached file, cast to int.
      vRes.hSetLastModif(new Date(vCache.fSource.hGetLastModifWithChilds()));
      vRes.hSetLength((int)vTransf.length());
      if (vRes.hGetLength() == 0) {
        vRes.hSetIsFolder(vTransf.isDirectory());
      }
    }
    return vRes;
  }

  @Override
  public final IHResourceProps hGetResourceProps(int pIdItem, String pSelector, String pUriRes, HTransformParams pTransformParams, IHTransaction pTransaction) throws Exception {
    // Relies on the XResource built by hGetResourceDef also being an IHResourceProps; a null
    // definition passes through as null.
    return (IHResourceProps) hGetResourceDef(pIdItem, pSelector, pUriRes, pTransformParams, pTransaction);
  }

  @Override
  public final IHResource hGetResource(int pIdItem, String pSelector, String pUriRes, HTransformParams pTransformParams, IHTransaction pTransaction) throws Exception {
    XResource vRes = null;
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return null; }
    if (pTransformParams == null) {
      IHSource vSource;
      if (pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
        if (pUriRes.charAt(pUriRes.length() - 1) == '/') {
          vSource = vCache.fSource.hFindSource(pUriRes.substring(1, pUriRes.length() - 1));
          if (vSource.hGetStatus() != 2) { return null; }
          vRes = new XResource();
          vRes.hSetUriRes(vSource.hGetUri().substring(vCache.fSource.hGetUri().length()).concat("/"));
        } else {
          vSource = vCache.fSource.hFindSource(pUriRes.substring(1));
          if (vSource.hGetStatus() != 1) { return null; }
          vRes = new XResource();
          vRes.hSetUriRes(vSource.hGetUri().substring(vCache.fSource.hGetUri().length()));
        }
      } else {
        vSource = vCache.fSource;
        vRes = new XResource();
        vRes.hSetUriRes(".");// XXX analyser sur les reponsabilié des ua si besoin de / . ou path uri ou "" ou null
      }
      vRes.hSetIdItem(pIdItem);
      vRes.hSetLastModif(new Date(vSource.hGetLastModifWithChilds()));
      vRes.hSetLength(vSource.hGetSize());
      if (vRes.hGetLength() == 0) {
        vRes.hSetIsFolder(vSource.hGetStatus() == 2);
      }
      // Same lookup as hGetResourceDef, but the resource also carries an open stream on the
      // source, which the caller must close.
      vRes.hSetInputStream(vSource.hGetInputStream());
    } else {
      File vTransf = xGetTransformation(vCache, pUriRes, pTransformParams);
      if (vTransf == null) { return null; }
      vRes = new XResource();
      vRes.hSetUriRes(pUriRes);
      vRes.hSetIdItem(pIdItem);
      vRes.hSetLastModif(new Date(vCache.fSource.hGetLastModifWithChilds()));
      vRes.hSetLength((int)vTransf.length());
      if (vRes.hGetLength() == 0) {
        vRes.hSetIsFolder(vTransf.isDirectory());
      }
      vRes.hSetInputStream(new BufferedInputStream(new FileInputStream(vTransf)));
    }
    return vRes;
  }

  @Override
  public final int hListResourceDef(List pResLst, int pIdItem, String pSelector, String pUriRes, boolean pRecursive, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return 0; }
    IHSource vSource;
    // A leading '/' selects a sub-source to list, otherwise the item root is listed. The listed
    // source itself is not added, only its children.
    if (pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
      vSource = vCache.fSource.hFindSource(pUriRes.substring(1));
    } else {
      vSource = vCache.fSource;
    }
    ArrayList vChilds = new ArrayList();
    vSource.hListSourceChilds(vChilds);
    int vNbRes = 0;
    // Every entry URI is made relative to the item root, not to the listed source.
    final String vRootUri = vCache.fSource.hGetUri();
    for (int i = 0; i < vChilds.size(); i++) {
      vNbRes += xAddResourceDef(pResLst, (IHSource)vChilds.get(i), vRootUri, pIdItem, pRecursive ? 0 : Integer.MAX_VALUE);
    }
    return vNbRes;
  }

  /**
   * Adds one definition for pSource and, for folders, for their descendants, and returns how many
   * were added. Entries with status -1 and folders named ".svn" are skipped together with their
   * subtrees. pLevel drops by one per call, and children are visited only while it stays above
   * zero: a call with 1 adds only pSource, and a call with 2 adds pSource and its direct children.
   */
  protected final int xAddResourceDef(List pResLst, IHSource pSource, String pRootUri, int pIdItem, int pLevel) throws Exception {
    int vNbRes = 0;
    int vStatus = pSource.hGetStatus();
    if (vStatus == -1 || vStatus == 2 && pSource.hGetName().equals(".svn")) { return 0; }
    XResource vRes = new XResource();
    vRes.hSetIdItem(pIdItem);
    vRes.hSetLastModif(new Date(pSource.hGetLastModifWithChilds()));
    vRes.hSetLength(pSource.hGetSize());
    if (vStatus == 2) {
      // Folder URIs get a trailing '/', so callers can tell them from files by the path alone.
      vRes.hSetUriRes(pSource.hGetUri().substring(pRootUri.length()).concat("/"));
      vRes.hSetIsFolder(true);
    } else {
      vRes.hSetUriRes(pSource.hGetUri().substring(pRootUri.length()));
    }
    pResLst.add(vRes);
    vNbRes++;
    pLevel--;
    if (vStatus == 2 && pLevel > 0) {
      ArrayList vChilds = new ArrayList();
      pSource.hListSourceChilds(vChilds);
      for (int i = 0; i < vChilds.size(); i++) {
        vNbRes += xAddResourceDef(pResLst, (IHSource)vChilds.get(i), pRootUri, pIdItem, pLevel);
      }
    }
    return vNbRes;
  }

  @Override
  public final int hListResourceProps(List pResLst, int pIdItem, String pSelector, String pUriRes, boolean pRecursive, IHTransaction pTransaction) throws Exception {
    // Properties and definitions are the same objects here, so the definition listing is reused.
    return hListResourceDef(pResLst, pIdItem, pSelector, pUriRes, pRecursive, pTransaction);
  }

  @Override
  public final int hListUriRes(List pResLst, int pIdItem, String pSelector, String pUriRes, boolean pRecursive, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return 0; }
    IHSource vSource;
    // Null, empty or "." address the item root; any other value is taken to start with a
    // separator, which is dropped.
    if (pUriRes != null && pUriRes.length() != 0 && !pUriRes.equals(".")) {
      vSource = vCache.fSource.hFindSource(pUriRes.substring(1));
    } else {
      vSource = vCache.fSource;
    }
    return xListUriRes(pResLst, vSource, vCache.fSource.hGetUri(), pRecursive ? 0 : Integer.MAX_VALUE);
  }

  /**
   * Appends the relative URIs of pSource's children to pResLst, files as they are and folders with
   * a trailing '/', and returns the count added. Children with other statuses and ".svn" folders
   * are skipped. A folder's content is descended into only while pLevel is above zero, and pLevel
   * drops by one per level.
   */
  protected final int xListUriRes(List pResLst, IHSource pSource, String pRootUri, int pLevel) throws Exception {
    int vNbRes = 0;
    ArrayList vChilds = new ArrayList();
    pSource.hListSourceChilds(vChilds);
    for (int i = 0; i < vChilds.size(); i++) {
      IHSource vChild = (IHSource)vChilds.get(i);
      int vStatus = vChild.hGetStatus();
      if (vStatus == 1) {
        pResLst.add(vChild.hGetUri().substring(pRootUri.length()));
        vNbRes++;
      } else if (vStatus == 2 && !vChild.hGetName().equals(".svn")) {
        pResLst.add(vChild.hGetUri().substring(pRootUri.length()).concat("/"));
        vNbRes++;
        if (pLevel > 0) {
          vNbRes += xListUriRes(pResLst, vChild, pRootUri, pLevel - 1);
        }
      }
    }
    return vNbRes;
  }

  @Override
  public final int hDeleteRes(int pIdItem, String pSelector, String pUriRes, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { return 0; }
    IHSource vSource;
    // Deleting with null, empty or "." removes the whole item source.
    if (pUriRes != null && pUriRes.length() != 0 && !pUriRes.equals(".")) {
      // Retire le suffixe joker de l'uri
      if (pUriRes.endsWith("*")) {
        if (pUriRes.endsWith("?*")) {
          pUriRes = pUriRes.substring(0, pUriRes.length() - 2);
        } else {
          pUriRes = pUriRes.substring(0, pUriRes.length() - 1);
        }
      }
      vSource = vCache.fSource.hFindSource(pUriRes.length() > 0 ? pUriRes.substring(1) : pUriRes);
    } else {
      vSource = vCache.fSource;
    }
    // Returns 1 when the source reports that it was removed, and 0 otherwise.
    return vSource.hRemove() ? 1 : 0;
  }

  @Override
  public final void hWrite(int pIdItem, String pSelector, String pUriRes, InputStream pInputStream, IHTransaction pTransaction) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { throw HLogMgr.hNewException("l'id '" + pIdItem + "' est inconnu."); }
    IHSource vRes;
    if (pUriRes != null && pUriRes.length() != 0 && !pUriRes.equals(".")) {
      vRes = vCache.fSource.hFindSource(pUriRes.substring(1));
    } else {
      vRes = vCache.fSource;
    }
    // A null stream means "create a folder". An existing file is removed before a folder is made
    // in its place, and an existing folder is removed before a file is written, so the new kind
    // can replace the old one.
    int vExistingStatus = vRes.hGetStatus();
    if (vExistingStatus == 1 && pInputStream == null) {
      vRes.hRemove();
    } else if (vExistingStatus == 2 && pInputStream != null) {
      vRes.hRemove();
    }
    if (pInputStream != null) {
      OutputStream vOutputStream = vRes.hGetOutputStream();
      // When the source gives no output stream, nothing is written and no error is raised.
      if (vOutputStream != null) {
        try {
          HStream.hWrite(pInputStream, vOutputStream);
        } finally {
          // The output stream is closed even when the copy fails; pInputStream is left open for
          // the caller.
          vOutputStream.close();
        }
      }
    } else {
      vRes.hNewFolder();
    }
    // Cached transformations are reset only when a sub-resource is written, not when the target is
    // the item root itself.
    if (vRes != vCache.fSource) {
      vCache.xResetTransfCache();
    }
    ((XTransactionFs)pTransaction).hAddItem(vCache);
  }

  /**
   * Transformer le contenu de l'item en un dossier contenant un unique fichier et faire de ce fichier un "sous-dossier".
   * Par exemple, à partir de 'item/xxx.ext', faire 'item/xxx.ext/xxx.ext'
   * 
   * @param pIdItem
   */
  public boolean hTransformItem2MultiRes(int pIdItem, IHTransaction pTransaction, String pFsNewName) throws Exception {
    XItemCache vCache = (XItemCache) fRepos.fItems[pIdItem];
    if (vCache == null) { throw HLogMgr.hNewException("l'id '" + pIdItem + "' est inconnu."); }
    IHSource vSourceItem = vCache.fSource;
    // The parent node hosts a temporary folder with a generated id; that id, prefixed with "tmp",
    // names the working folder.
    IHSource vParent = vSourceItem.hFindSource(".."); // Acces noeud superieur.
    // Only an item whose source has status 1 is converted; for any other status nothing moves and
    // false is returned.
    if (vSourceItem.hGetStatus() == 1) {
      String vTid = vParent.hNewRandomFolder("tmp");
      if (vTid != null) {
        IHSource vSource1 = vSourceItem.hFindSourceFromFile("tmp".concat(vTid));
        // The item content is moved under pFsNewName inside the temporary folder, and that folder
        // is then moved into the item's place, which gives the item/name layout from the Javadoc
        // example.
        vSource1.hFindSource(pFsNewName).hMoveFrom(vSourceItem);
        vSourceItem.hMoveFrom(vSource1);
      }
      ((XTransactionFs)pTransaction).hAddItem(vCache);
      return true;
    }
    return false;
  }

  /**
   * Both configuration hooks have empty bodies, so parameters and pool connections have no effect
   * here.
   */
  @Override
  public final void wSetParam(String pParamName, String pParamValue) throws Exception {
  }

  @Override
  public final void wSetPoolConnection(DataSource pPoolConnection) throws Exception {
  }

  /**
   * Returns the cached result file of the transformation described by pTransformParams, for the
   * item or one of its resources, or null when no transformer matches. The transformer runs only
   * on a cache miss. All cache work is synchronized on the item cache, so within this method two
   * threads never read or append the same index at once.
   */
  protected File xGetTransformation(XItemCache pCache, String pUriRes, HTransformParams pTransformParams) throws Exception {
    IHTransformer vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(pTransformParams); // XXX Pas idéal. Voir d'obtenir la transformerMgr du service.
    File vTransformedRes = null;
    if (vTransformer != null) {
      String vOpeName = pTransformParams.hGetQueryString();
      synchronized (pCache) {
        File vTransfCache = pCache.wGetOrCreateTransfCacheFolder().getCanonicalFile();
        // Recherche si la transformation n'a pas déjà été effectuée et mise en cache
        File vMapping = new File(vTransfCache, "idx".concat(Long.toString(pCache.fSource.hGetLastModifWithChilds())));
        if (vMapping.isFile()) {
          BufferedReader vReader = new BufferedReader(new FileReader(vMapping));
          try {
            String vLine = vReader.readLine();
            int vNameLen = vOpeName.length();
            while (vLine != null) {
              // Each index line is "operation<TAB>file". Requiring the tab right after the name
              // stops an operation from matching a longer one that it prefixes, such as "op"
              // against "op2".
              if (vLine.startsWith(vOpeName) && vLine.length() > vNameLen && vLine.charAt(vNameLen) == '\t') { return new File(vTransfCache, vLine.substring(vNameLen + 1)); }
              vLine = vReader.readLine();
            }
          } finally {
            vReader.close();
          }
        } else {
          // If the index cannot be created, its parent folders are created and the attempt is
          // repeated once; a second failure propagates.
          try {
            vMapping.createNewFile();
          } catch (Exception e) {
            vMapping.getParentFile().mkdirs();
            vMapping.createNewFile();
          }
        }

        // Creation du fichier de résultat
        vTransformedRes = File.createTempFile("cach", "", vTransfCache);
        Object vSrc = null, vRes = null;
        // Recherche de la Source via le format local, si ce format est accepté. Sinon via un inputstream.
        if (vTransformer.hIsSrcAllowed(fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass, pTransformParams)) {
          String vFile = null;
          if (pUriRes == null || pUriRes.length() == 0) {
            vFile = pCache.fSource.hGetUrlFileFormat();
          } else {
            IHSource vSource = pCache.fSource.hFindSource(pUriRes.substring(1));
            if (vSource != null) {
              vFile = vSource.hGetUrlFileFormat();
            }
          }
          if (vFile != null) {
            vSrc = new File(vFile);
          }
        }
        if (vSrc == null) {
          IHSourceElem vSource;
          if (pUriRes == null || pUriRes.length() == 0) {
            vSource = pCache.fSource;
          } else {
            vSource = pCache.fSource.hFindElemByPath(pUriRes.substring(1));
          }
          vSrc = vSource.hGetInputStream();
        }
        // Recherche de la Res via le format local, si ce format est accepté. Sinon via un ouputstream qui sera rempli au fur et à mesure des écritures transformées.
        if (vTransformer.hIsResAllowed(fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass, null)) {
          vRes = vTransformedRes;
        } else if (vTransformer.hIsResAllowed(outputStreamClass == null ? (outputStreamClass = classForName("java.io.OutputStream")) : outputStreamClass, null)) {
          vRes = new BufferedOutputStream(new FileOutputStream(vTransformedRes));
        }

        // Transformation
        Writer vMappingWriter = null;
        try {
          vTransformer.hTransform(vSrc, vRes, pTransformParams);

          // Ajout du mapping 'nom de l'opération' - 'fichier physique'
          vMappingWriter = new FileWriter(vMapping, true);
          vMappingWriter.write(vOpeName);
          vMappingWriter.write('\t');
          vMappingWriter.write(vTransformedRes.getName());
          vMappingWriter.write('\n');
          vMappingWriter.close();

        } catch (Throwable e) {
          if (vMappingWriter != null) {
            vMappingWriter.close();
          }
          // On any failure the partial result file is deleted, and the throwable is rethrown with
          // a message that names the operation and item, keeping its Exception or Error kind.
          vTransformedRes.delete();
          String vMes = "Echec à la transformation '" + vOpeName + "' sur l'item " + pCache;
          if (e instanceof Exception) {
            throw (Exception)HLogMgr.hAddMessage(e, vMes);
          } else if (e instanceof Error) {
            throw (Error)HLogMgr.hAddMessage(e, vMes);
          } else {
            throw (Exception)HLogMgr.hAddMessage(new Exception(vMes), HLogMgr.hGetMessage(e));
          }
        } finally {
          // Streams opened here are closed in every case; a File source or result needs no
          // closing.
          if (vSrc != null && vSrc instanceof InputStream) {
            ((InputStream)vSrc).close();
          }
          if (vRes != null && vRes instanceof OutputStream) {
            ((OutputStream)vRes).close();
          }
        }
      }
    }
    return vTransformedRes;
  }
  /**
   * Filled lazily through classForName and shared by all instances.
   */
  static Class fileClass, outputStreamClass;
  /**
   * Turns a missing class into NoClassDefFoundError, so the lookup can be used inside expressions
   * without a checked exception.
   */
  static Class classForName(String pName) {
    try {
      return Class.forName(pName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
