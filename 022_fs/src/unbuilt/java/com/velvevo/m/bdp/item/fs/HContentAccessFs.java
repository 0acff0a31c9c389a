/*
 * Gives read, describe, list, write and delete access to the resources of filesystem items, each
 * held as an XItemCache in the repository's fItems array at the index of its item id. Every public
 * method first looks up that cache entry, then resolves a resource URI against the item's root
 * source by dropping its first character. Reads with transform parameters go through
 * xGetTransformation, which runs a transformer once per query string and keeps the output file in
 * the item's cache folder for later calls. hWrite and hTransformItem2MultiRes register the changed
 * item in the transaction, which they cast to XTransactionFs.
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * Content Access des items du filesystem.<br/>
 */
public class HContentAccessFs implements IHContentAccess {
  /**
   * Repository whose fItems array is indexed directly by item id; an id outside the array bounds
   * throws ArrayIndexOutOfBoundsException, while an empty slot makes most methods return null or
   * 0.
   */
  protected HRepositoryFsBase fRepos = null;

  public HContentAccessFs(final HRepositoryFsBase pRepos) {
    fRepos = pRepos;
  }

  /**
   * Every parameter is ignored.
   */
  @Override
  public final void wSetParam(final String pName, final String pValue) throws Exception {
  }

  @Override
  public final void wSetPoolConnection(final DataSource pDs) throws Exception {
    // Pas de poolConnection
  }

  /**
   * A null or empty URI reads the item's root source. Any other URI loses its first character
   * before lookup, so "/img/a.png" is searched as "img/a.png". With parameters, the stream is over
   * the cached transformed file, or null when no transformer applies; the caller owns and must
   * close the returned stream.
   */
  @Override
  public final InputStream hReadStream(final int pIdItem, final String pTypeItem, final String pUriResource, final HTransformParams pParams, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) return null;
    if (pParams == null) {
      // pas de transformations
      final IHSourceElem srcElem;
      if (pUriResource == null || pUriResource.length() == 0) {
        srcElem = itemCache.fSource;
      } else {
        srcElem = itemCache.fSource.hFindElemByPath(pUriResource.substring(1));
      }
      return srcElem.hGetInputStream();
    } else {
      final File src = xGetTransformation(itemCache, pUriResource, pParams);
      if (src != null) return new BufferedInputStream(new FileInputStream(src));
    }
    return null;
  }

  /**
   * Resolves the URI the same way as hReadStream. In the transformed case it returns the canonical
   * path of the cached output file instead of the source's own file-format URL.
   */
  @Override
  public final String hGetUrlFileFormat(final int pIdItem, final String pTypeItem, final String pUriResource, final HTransformParams pParams, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) return null;
    if (pParams == null) {
      // pas de transformations
      final IHSourceElem srcElem;
      if (pUriResource == null || pUriResource.length() == 0) {
        srcElem = itemCache.fSource;
      } else {
        srcElem = itemCache.fSource.hFindElemByPath(pUriResource.substring(1));
      }
      return srcElem.hGetUrlFileFormat();
    } else {
      final File src = xGetTransformation(itemCache, pUriResource, pParams);
      return src != null ? src.getCanonicalPath() : null;
    }
  }

  /**
   * The URI shape picks the case. "/docs/" looks up "docs" and requires status 2 (folder).
   * "/a.txt" looks up "a.txt" and requires status 1 (file). Null, "", "/" or a URI not starting
   * with '/' describes the item root under the URI ".". A status mismatch returns null.
   */
  @Override
  public final IHResourceDef hGetResourceDef(final int pIdItem, final String pTypeItem, final String pUriResource, final HTransformParams pParams, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) return null;
    final XResource res;
    if (pParams == null) {
      // pas de transformations
      final IHSource srcFound;
      if (pUriResource != null && pUriResource.length() > 1 && pUriResource.charAt(0) == '/') {
        if (pUriResource.charAt(pUriResource.length() - 1) == '/') {
          // ressource de type dossier
          srcFound = itemCache.fSource.hFindSource(pUriResource.substring(1, pUriResource.length() - 1));
          if (srcFound.hGetStatus() != 2) return null;
          res = new XResource();
          final String resUri = srcFound.hGetUri();
          // Makes the URI relative by cutting the root source's URI length off the found source's
          // URI. With root ".../item" and found ".../item/docs", the result is "/docs" plus "/",
          // giving "/docs/".
          res.hSetUriRes(resUri.substring(itemCache.fSource.hGetUri().length()).concat("/"));
        } else {
          // ressource de type fichier
          srcFound = itemCache.fSource.hFindSource(pUriResource.substring(1));
          if (srcFound.hGetStatus() != 1) return null;
          res = new XResource();
          final String resUri = srcFound.hGetUri();
          res.hSetUriRes(resUri.substring(itemCache.fSource.hGetUri().length()));
        }
      } else {
        srcFound = itemCache.fSource;
        res = new XResource();
        res.hSetUriRes(".");
      }
      res.hSetIdItem(pIdItem);
      res.hSetLastModif(new Date(srcFound.hGetLastModifWithChilds()));
      res.hSetLength(srcFound.hGetSize());
      // The folder flag is only set when the reported size is 0.
      if (res.hGetLength() == 0) {
        res.hSetIsFolder(srcFound.hGetStatus() == 2);
      }
    } else {
      // Avec transformations
      final File src = xGetTransformation(itemCache, pUriResource, pParams);
      if (src == null) return null;
      res = new XResource();
      res.hSetUriRes(pUriResource);
      res.hSetIdItem(pIdItem);
      res.hSetLastModif(new Date(itemCache.fSource.hGetLastModifWithChilds()));
      res.hSetLength((int) src.length());
      if (res.hGetLength() == 0) {
        res.hSetIsFolder(src.isDirectory());
      }
    }
    return res;
  }

  @Override
  public final IHResourceProps hGetResourceProps(final int pIdItem, final String pTypeItem, final String pUriResource, final HTransformParams pParams, final IHTransaction pTrans) throws Exception {
    // Returns the same object hGetResourceDef builds, viewed through the props interface.
    return (IHResourceProps) hGetResourceDef(pIdItem, pTypeItem, pUriResource, pParams, pTrans);
  }

  /**
   * Builds the same description as hGetResourceDef and also attaches an open input stream, which
   * the caller must close.
   */
  @Override
  public final IHResource hGetResource(final int pIdItem, final String pTypeItem, final String pUriResource, final HTransformParams pParams, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) return null;
    final XResource res;
    if (pParams == null) {
      // pas de transformations
      final IHSource srcFound;
      if (pUriResource != null && pUriResource.length() > 1 && pUriResource.charAt(0) == '/') {
        if (pUriResource.charAt(pUriResource.length() - 1) == '/') {
          // ressource de type dossier
          srcFound = itemCache.fSource.hFindSource(pUriResource.substring(1, pUriResource.length() - 1));
          if (srcFound.hGetStatus() != 2) return null;
          res = new XResource();
          final String resUri = srcFound.hGetUri();
          res.hSetUriRes(resUri.substring(itemCache.fSource.hGetUri().length()).concat("/"));
        } else {
          // ressource de type fichier
          srcFound = itemCache.fSource.hFindSource(pUriResource.substring(1));
          if (srcFound.hGetStatus() != 1) return null;
          res = new XResource();
          final String resUri = srcFound.hGetUri();
          res.hSetUriRes(resUri.substring(itemCache.fSource.hGetUri().length()));
        }
      } else {
        srcFound = itemCache.fSource;
        res = new XResource();
        res.hSetUriRes(".");
      }
      res.hSetIdItem(pIdItem);
      res.hSetLastModif(new Date(srcFound.hGetLastModifWithChilds()));
      res.hSetLength(srcFound.hGetSize());
      if (res.hGetLength() == 0) {
        res.hSetIsFolder(srcFound.hGetStatus() == 2);
      }
      res.hSetInputStream(srcFound.hGetInputStream());
    } else {
      // Avec transformations
      final File src = xGetTransformation(itemCache, pUriResource, pParams);
      if (src == null) return null;
      res = new XResource();
      res.hSetUriRes(pUriResource);
      res.hSetIdItem(pIdItem);
      res.hSetLastModif(new Date(itemCache.fSource.hGetLastModifWithChilds()));
      res.hSetLength((int) src.length());
      if (res.hGetLength() == 0) {
        res.hSetIsFolder(src.isDirectory());
      }
      res.hSetInputStream(new BufferedInputStream(new FileInputStream(src)));
    }
    return res;
  }

  @Override
  public final boolean hIsMultiStream(final String pTypeItem) throws Exception {
    // Only these two item type codes are multi-stream.
    return "folder".equals(pTypeItem) || "videomp7".equals(pTypeItem);
  }

  /**
   * Retourne la liste des propriétés des ressources descendantes d'un item.<br/>
   * Les sources défectueuses et les dossiers .svn sont ignorés.<br/>
   */
  @Override
  public final int hListResourceDef(final List pRes, final int pIdItem, final String pTypeItem, final String pUriRes, final boolean pAllDescDirectory, final IHTransaction pTrans) throws Exception {
    // Lists the children of the resolved folder, and possibly their descendants, through
    // xAddResourceDef. Passing true sends a level of 0, which becomes -1 after the child is added,
    // so only direct children are listed. Passing false sends Integer.MAX_VALUE, which lets the
    // recursion go down through the tree.
    final XItemCache item = fRepos.fItems[pIdItem];
    if (item == null) return 0;
    final IHSource srcDir;
    // A URI of "/" has length 1, so it falls back to the item root, as a null one does.
    if (pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
      srcDir = item.fSource.hFindSource(pUriRes.substring(1));
    } else {
      srcDir = item.fSource;
    }
    final List srcList = new ArrayList();
    srcDir.hListSourceChilds(srcList);
    int nbRes = 0;
    // The root URI makes every listed resource URI relative to the item, not to the listed folder.
    final String uriRacine = item.fSource.hGetUri();
    for (int i = 0; i < srcList.size(); i++) {
      final IHSource source = (IHSource) srcList.get(i);
      nbRes += xAddResourceDef(pRes, source, uriRacine, pIdItem, pAllDescDirectory ? 0 : Integer.MAX_VALUE);
    }
    return nbRes;
  }

  /**
   * Construit une resource et l'ajoute à la liste des ressources.<br/>
   * Liste les descendants si c'est un dossier (sauf les dossiers .svn).
   * @param pRes Liste des ressources.
   * @param pSource Source correspondant à la resource.
   * @param pUriRacine Uri de la racine de l'item.
   * @param pNewItem Id de l'item.
   * @param pNiveauDesc Niveau de description, indique le nombre de niveaux à parcourir avant d'arrêter la récursivité.
   * @return Le nombre de ressources ajoutées.
   * @throws Exception
   */
  protected final int xAddResourceDef(final List pRes, final IHSource pSource, final String pUriRacine, final int pNewItem, int pNiveauDesc) throws Exception {
    // Skips status -1 sources and folders named ".svn", together with their whole subtree.
    // Otherwise it adds one resource, and for folders it recurses while the level stays positive.
    int nbRes = 0;
    final int source_status = pSource.hGetStatus();
    // -1 : source défectueuse, 2 : dossier
    if (source_status != -1 && !(source_status == 2 && pSource.hGetName().equals(".svn"))) {
      final XResource res = new XResource();
      res.hSetIdItem(pNewItem);
      res.hSetLastModif(new Date(pSource.hGetLastModifWithChilds()));
      res.hSetLength(pSource.hGetSize());
      if (source_status == 2) {
        // production d'un uri de dossier
        final String uriRes = pSource.hGetUri().substring(pUriRacine.length());
        // Folder URIs get a trailing "/" so callers can tell them from file URIs, for example
        // "/docs/".
        res.hSetUriRes(uriRes.concat("/"));
        res.hSetIsFolder(true);
      } else {
        // production d'un uri de fichier
        res.hSetUriRes(pSource.hGetUri().substring(pUriRacine.length()));
      }
      pRes.add(res);
      nbRes++;
      // The level drops before the recursion check. Starting from 2, the folder is added and the
      // level becomes 1. Its children are called with 1, each is added and drops to 0, so
      // grandchildren are not visited.
      pNiveauDesc--;
      if (source_status == 2 && pNiveauDesc > 0) {
        final List childsList = new ArrayList();
        pSource.hListSourceChilds(childsList);
        for (int i = 0; i < childsList.size(); i++) {
          final IHSource srcChilds = (IHSource) childsList.get(i);
          nbRes += xAddResourceDef(pRes, srcChilds, pUriRacine, pNewItem, pNiveauDesc);
        }
      }
    }
    return nbRes;
  }

  /**
   * Retourne la liste des propriétés des ressources descendantes d'un item.<br/>
   */
  @Override
  public final int hListResourceProps(final List pRes, final int pNewItem, final String pTypeItem, final String pUriRes, final boolean pAllDesc, final IHTransaction pTrans) throws Exception {
    return hListResourceDef(pRes, pNewItem, pTypeItem, pUriRes, pAllDesc, pTrans);
  }

  /**
   * Unlike hListResourceDef, "." also selects the item root here, and the result is a list of
   * plain URI strings.
   */
  @Override
  public final int hListUriRes(final List pRes, final int pIdItem, final String pTypeItem, final String pUriResource, final boolean pAllDescDirectory, final IHTransaction pTrans) throws Exception {
    final XItemCache item = fRepos.fItems[pIdItem];
    if (item == null) return 0;
    final IHSource srcDir;
    if (pUriResource == null || pUriResource.length() == 0 || pUriResource.equals(".")) {
      srcDir = item.fSource;
    } else {
      srcDir = item.fSource.hFindSource(pUriResource.substring(1));
    }
    // Passing true gives a level of 0: xListUriRes lists the direct children but does not recurse.
    // Passing false gives Integer.MAX_VALUE, which goes down one level per call.
    return xListUriRes(pRes, srcDir, item.fSource.hGetUri(), pAllDescDirectory ? 0 : Integer.MAX_VALUE);
  }

  /**
   * Lists the children of pSource, never pSource itself. Files are added as "/a.txt" and folders
   * as "/docs/". Any other status, such as -1, is ignored, and ".svn" folders are skipped with
   * their contents. It returns the number of strings added.
   */
  protected final int xListUriRes(final List pRes, final IHSource pSource, final String uriRoot, final int pNiveau) throws Exception {
    int nbRes = 0;
    final List srcList = new ArrayList();
    pSource.hListSourceChilds(srcList);
    for (int i = 0; i < srcList.size(); i++) {
      final IHSource srcChilds = (IHSource) srcList.get(i);
      final int source_status = srcChilds.hGetStatus();
      // 1 : fichier, 2 : dossier
      if (source_status == 1) {
        pRes.add(srcChilds.hGetUri().substring(uriRoot.length()));
        nbRes++;
      } else if (source_status == 2) {
        if (!srcChilds.hGetName().equals(".svn")) {
          pRes.add(srcChilds.hGetUri().substring(uriRoot.length()).concat("/"));
          nbRes++;
          if (pNiveau > 0) {
            nbRes += xListUriRes(pRes, srcChilds, uriRoot, pNiveau - 1);
          }
        }
      }
    }
    return nbRes;
  }

  /**
   * A null stream turns the target into an empty folder; a non-null stream turns it into a file
   * holding that content. An unknown id throws instead of returning quietly.
   */
  @Override
  public final void hWrite(final int pIdItem, final String pTypeItem, final String pUriResource, final InputStream pSrc, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) throw HLogMgr.hNewException("l'id '" + pIdItem + "' est inconnu.");
    final IHSource srcFound;
    if (pUriResource == null || pUriResource.length() == 0 || pUriResource.equals(".")) {
      srcFound = itemCache.fSource;
    } else {
      srcFound = itemCache.fSource.hFindSource(pUriResource.substring(1));
    }
    final int statusSourceFound = srcFound.hGetStatus();
    // A file with no data and a folder given data are both removed first, so the source can be
    // recreated as the other kind. A file given data is overwritten in place, and an existing
    // folder with no data goes straight to hNewFolder.
    if (statusSourceFound == 1 && pSrc == null) {
      // on vide un fichier et on en fait un dossier si les datas sont nulles
      srcFound.hRemove();
    } else if (statusSourceFound == 2 && pSrc != null) {
      // si la source est un dossier et qu'un inputstream est fourni, alors ce n'est plus un dossier
      srcFound.hRemove();
    }
    // After either branch the item is added to the transaction, which must be an XTransactionFs or
    // the cast throws ClassCastException.
    if (pSrc != null) {// Avec contenu
      // When the source returns no output stream, the content is not copied, but the item is still
      // added to the transaction.
      final OutputStream fos = srcFound.hGetOutputStream();
      if (fos != null) {
        try {
          HStream.hWrite(pSrc, fos);
        } finally {
          // Closing in finally releases the file even when the copy throws.
          fos.close();
        }
      }
    } else { // Dossier vide
      srcFound.hNewFolder();
    }
    ((XTransactionFs) pTrans).hAddItem(itemCache);
  }

  /**
   * Turns an item that is a single file into a folder that holds that file under pNameForContent.
   * It returns false and leaves the transaction untouched when the item is not a file (status 1).
   */
  @Override
  public boolean hTransformItem2MultiRes(final int pIdItem, final IHTransaction pTrans, final String pNameForContent) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) throw HLogMgr.hNewException("l'id '" + pIdItem + "' est inconnu.");
    final IHSource srcItem = itemCache.fSource;
    if (srcItem.hGetStatus() == 1) {
      // crée un dossier tmp dans le parent
      final IHSource parent = srcItem.hFindSource("..");
      // The temporary folder is created beside the item so that the later moves stay inside the
      // same parent folder.
      final String uriTmp = parent.hNewRandomFolder("tmp");
      if (uriTmp != null) {
        // le dossier de ressource est construit dans ce dossier temporaire
        final IHSource tmpSrc = srcItem.hFindSourceFromFile("tmp" + uriTmp);
        // First moves the item's file into the temporary folder under the requested name, then
        // moves the whole temporary folder onto the item's own location. The file must be moved
        // out before the folder can take its place.
        tmpSrc.hFindSource(pNameForContent).hMoveFrom(srcItem);
        // remplace la source existante par le dossier construit
        srcItem.hMoveFrom(tmpSrc);
      }
      ((XTransactionFs) pTrans).hAddItem(itemCache);
      // true is returned for any file item, including when no temporary folder could be created
      // and nothing was moved.
      return true;
    }
    return false;
  }

  @Override
  public final int hDeleteRes(final int pIdItem, final String pTypeItem, final String pUriRes, final IHTransaction pTrans) throws Exception {
    final XItemCache itemCache = fRepos.fItems[pIdItem];
    if (itemCache == null) return 0;
    final IHSource srcFound;
    if (pUriRes == null || pUriRes.length() == 0 || pUriRes.equals(".")) {
      srcFound = itemCache.fSource;
    } else {
      srcFound = itemCache.fSource.hFindSource(pUriRes.substring(1));
    }
    // Returns 1 when hRemove reports success and 0 otherwise; an unknown id also gives 0.
    return srcFound.hRemove() ? 1 : 0;
  }

  // ================================================================================================================================================================================ //
  // MODULE TRANSFORMATIONS
  // ================================================================================================================================================================================ //
  /**
   * Retourne un fichier transformé du fichier indiqué.<br/>
   * Le résultat de la transformation est caché.<br/>
   */
  protected File xGetTransformation(final XItemCache pItemCache, final String pUri, final HTransformParams pParams) throws Exception {
    File res = null;
    // Récupération d'un transformer pour effectuer la transformation
    final IHTransformer transformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(pParams);
    if (transformer != null) {
      final String queryStringTransf = pParams.hGetQueryString();
      // On récupère la définition de cache correspondant à cette transformation
      final CacheMgr cacheMgr = pItemCache.xGetCacheMgr();
      final CacheMgr.CacheDef sousCacheDef = cacheMgr.getCacheDef(queryStringTransf);
      // Locking the cache entry makes concurrent requests for the same query string wait, so a
      // single thread creates the file and updates fDef.
      synchronized (sousCacheDef) {
        // Status 1 means a file is recorded and status 0 means none is. Any other status runs
        // neither case and returns null.
        switch (sousCacheDef.fStatus) {
          case 1: {
            // le nom du fichier en cache suit la dernière tabulation de la définition
            final int aSep = sousCacheDef.fDef.lastIndexOf('\t');
            // CacheMgr is used as a File directory here, so the recorded name resolves inside it.
            final File fileInCache = new File(cacheMgr, sousCacheDef.fDef.substring(aSep + 1)).getCanonicalFile();
            if (fileInCache.exists()) {
              return fileInCache;
            } else {
              // The recorded file is gone, so its name is cut from the definition and control
              // falls into case 0 to rebuild it.
              sousCacheDef.fDef = sousCacheDef.fDef.substring(0, aSep); // on retire le fichier en cache
            }
          } // Pas de break ici, car il faut créer le cache
          case 0: {
            if (!cacheMgr.isDirectory()) cacheMgr.mkdirs();
            // The output goes to a new temporary file with the "cach" prefix and the transformer's
            // extension, inside the cache directory, which was created just before if it did not
            // exist.
            final File resTmp = File.createTempFile("cach", transformer.hGetFileExtension(pParams), cacheMgr).getCanonicalFile();
            Object src = null;
            // src request?
            if (transformer.hIsSrcAllowed(fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass, pParams)) {
              String urlFileFormat = null;
              if (pUri == null || pUri.length() == 0) {
                urlFileFormat = pItemCache.fSource.hGetUrlFileFormat();
              } else {
                final IHSource sourceTmp = pItemCache.fSource.hFindSource(pUri.substring(1));
                if (sourceTmp != null) urlFileFormat = sourceTmp.hGetUrlFileFormat();
              }
              if (urlFileFormat != null) src = new File(urlFileFormat);
            }
            if (src == null) {
              final IHSourceElem srcElem;
              if (pUri == null || pUri.length() == 0) {
                srcElem = pItemCache.fSource;
              } else {
                srcElem = pItemCache.fSource.hFindElemByPath(pUri.substring(1));
              }
              src = srcElem.hGetInputStream();
            }
            // res request?
            Object cons = null;
            // The output target is the temporary File when the transformer accepts one, otherwise
            // a buffered stream over it. When neither is accepted, cons stays null and is passed
            // as is.
            if (transformer.hIsResAllowed(fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass, null)) {
              cons = resTmp;
            } else if (transformer.hIsResAllowed(outputStreamClass == null ? (outputStreamClass = classForName("java.io.OutputStream")) : outputStreamClass, null)) {
              cons = new BufferedOutputStream(new FileOutputStream(resTmp));
            }
            try {
              transformer.hTransform(src, cons, pParams);
              // An entry that was status 1 already exists and is updated; a status 0 entry is
              // saved as new.
              if (sousCacheDef.fStatus == 1) {
                cacheMgr.saveCacheDef(sousCacheDef, resTmp);
              } else {
                cacheMgr.saveNewCacheDef(sousCacheDef, resTmp);
              }
            } catch (final Throwable e) {
              // The partial output is deleted so a failed run leaves no file behind. Exceptions
              // and Errors keep their type with the message added, and any other Throwable is
              // wrapped in a new Exception.
              resTmp.delete();
              final String error = "Echec à la transformation '" + queryStringTransf + "' sur l'item " + pItemCache;
              if (e instanceof Exception) {
                throw (Exception) HLogMgr.hAddMessage(e, error);
              } else if (e instanceof Error) {
                throw (Error) HLogMgr.hAddMessage(e, error);
              } else {
                throw (Exception) HLogMgr.hAddMessage(new Exception(error), HLogMgr.hGetMessage(e));
              }
            } finally {
              // Only streams opened in this method are closed; a File source or target needs no
              // closing.
              if (src != null && (src instanceof InputStream)) {
                ((InputStream) src).close();
              }
              if (cons != null && (cons instanceof OutputStream)) {
                ((OutputStream) cons).close();
              }
            }
            res = resTmp;
            break;
          }
        }
      }
    }
    return res;
  }

  /**
   * Class references filled on first use by the ternaries in xGetTransformation.
   */
  static Class fileClass;
  static Class outputStreamClass;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the callers' inline
   * ternaries need no try block.
   */
  static Class classForName(final String name) {
    try {
      return Class.forName(name);
    } catch (final ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
