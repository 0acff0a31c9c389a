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
import com.velvevo.s.co.transform.IHTransformMgr;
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

public class HContentAccessFs implements IHContentAccess{

  /** La racine des depot */
  protected HRepositoryFsBase fRepos = null;

  public HContentAccessFs(HRepositoryFsBase pRepository) {
    fRepos = pRepository;
  }

  /**
   * Fournit le flux d'une ressource d'un item.  
   * Renvoi <code>null</code> si le média est inexistant.  
   *  
   * @param pId L'id de l'item.  
   * @param pFormat Description du format du contenu.   
   * @param pUriRes L'uri de la ressource.  
   * @param pTransforms La définition transformations à appliquer.  
   * @return Le flux ou null si le média est inexistant.  
   * @throws Exception  
   */
  public final InputStream hReadStream(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    // fItems is indexed directly by id, so an id outside the array throws instead of returning
    // null.
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return null;
    if(pTransforms == null) {
      // Un item simple
      IHSourceElem vElem;
      if((pUriRes == null)||(pUriRes.length() == 0)) {
        vElem = vItem.fSource;
      } else {
        // The leading character of pUriRes, expected to be '/', is dropped before the path lookup.
        vElem = vItem.fSource.hFindElemByPath(pUriRes.substring(1));
      }
      return vElem.hGetInputStream();
    } else {
      File vFile = xGetTransformation(vItem, pUriRes, pTransforms, null);
      if(vFile != null) {
        return new BufferedInputStream(new FileInputStream(vFile));
      }
    }
    return null;
  }

  /**
  * Fournit le chemin du fichier du média.  
  * Renvoi <code>null</code> si le média est inexistant.  
  *   
  * @param pId L'id de l'item.  
  * @param pFormat Description du format du contenu.   
  * @param pUriRes L'uri de la ressource.  
  * @param pTransforms La définition transformations à appliquer.  
  * @return Le chemin du fichier ou null si le média est inexistant.  
  * @throws Exception  
  */
  public final String hGetUrlFileFormat(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return null;
    if(pTransforms == null) {
      // Un item simple
      IHSourceElem vSrc;
      if((pUriRes == null)||(pUriRes.length() == 0)) {
        vSrc = vItem.fSource;
      } else {
        vSrc = vItem.fSource.hFindElemByPath(pUriRes.substring(1));
      }
      return vSrc.hGetUrlFileFormat();
    } else {
      File vRes = xGetTransformation(vItem, pUriRes, pTransforms, null);
      return vRes != null ? vRes.getCanonicalPath() : null;
    }
  }

  /**  
   * Renvoi la déf de la ressources associées à cet item.  
   * Si le média n'existe pas, renvoie <code>null</code>.  
   *   
   * @param pId L'id de l'item.  
   * @param pFormat Description du format du contenu.   
   * @param pUriRes L'uri de la ressource.  
   * @param pTransforms La définition transformations à appliquer.  
   * @return La définition de la ressource  
   * @throws Exception  
   */
  public final IHResourceDef hGetResourceDef(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    IHSource vSource;
    XResource vDef = null;
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return null;
    if(pTransforms == null) {
      // A uri ending with '/' has to name a folder (status 2), and any other uri has to name a
      // file (status 1); otherwise the result is null. The uri stored is relative to the item's
      // own uri, and a '/' is added back for folders. A uri of null, "/" or one not starting with
      // '/' means the item itself, stored as ".".
      if(pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
        if(pUriRes.charAt(pUriRes.length() - 1) == '/') {
          vSource = vItem.fSource.hFindSource(pUriRes.substring(1, pUriRes.length() - 1));
          if(vSource.hGetStatus() != 2) return null;
          vDef = new XResource();
          vDef.hSetUriRes(vSource.hGetUri().substring(vItem.fSource.hGetUri().length()).concat("/"));
        } else {
          vSource = vItem.fSource.hFindSource(pUriRes.substring(1));
          if(vSource.hGetStatus() != 1) return null;
          vDef = new XResource();
          vDef.hSetUriRes(vSource.hGetUri().substring(vItem.fSource.hGetUri().length()));
        }
      } else {
        // Un item simple
        vSource = vItem.fSource;
        vDef = new XResource();
        vDef.hSetUriRes(".");
      }
      vDef.hSetIdItem(pId);
      vDef.hSetLastModif(new Date(vSource.hGetLastModifWithChilds()));
      vDef.hSetIsFolder(vSource.hGetStatus() == 2);
      // Length is only set for files; folders keep the XResource default.
      if(!vDef.hIsFolder()) {
        vDef.hSetLength(vSource.hGetSize());
      }
    } else {
      File vFile = xGetTransformation(vItem, pUriRes, pTransforms, null);
      if(vFile == null) return null;
      vDef = new XResource();
      vDef.hSetUriRes(pUriRes);
      vDef.hSetIdItem(pId);
      vDef.hSetLastModif(new Date(vItem.fSource.hGetLastModifWithChilds()));
      // The file length is narrowed to int, so sizes above Integer.MAX_VALUE wrap around. The
      // directory flag is only checked when the length is 0.
      vDef.hSetLength((int) vFile.length());
      if(vDef.hGetLength() == 0) vDef.hSetIsFolder(vFile.isDirectory());
    }
    return vDef;
  }

  /**  
   * Renvoi les propriétés de la ressources associées à cet item.  
   * Si le média n'existe pas, renvoie <code>null</code>.  
   *   
   * @param pId L'id de l'item.  
   * @param pFormat Description du format du contenu.   
   * @param pUriRes L'uri de la ressource.  
   * @param pTransforms La définition transformations à appliquer.  
   * @return La définition de la ressource  
   * @throws Exception  
   */
  public final IHResourceProps hGetResourceProps(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
    return (IHResourceProps) hGetResourceDef(pId, pFormat, pUriRes, pTransforms, pTransaction);
  }

  /**
  * Renvoi une ressources associées à cet item.  
  * Si le média n'existe pas, renvoie <code>null</code>.  
  *   
  * @param pId L'id de l'item.  
  * @param pFormat Description du format du contenu.   
  * @param pUriRes L'uri de la ressource.  
  * @param pTransforms La définition transformations à appliquer.  
  * @return La définition de la ressource  
  * @throws Exception  
  */
  public final IHResource hGetResource(int pId, String pFormat, String pUriRes, HTransformParams pTransforms, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    IHSource vSource;
    XResource vDef = null;
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return null;
    if(pTransforms == null) {
      if(pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/') {
        if(pUriRes.charAt(pUriRes.length() - 1) == '/') {
          vSource = vItem.fSource.hFindSource(pUriRes.substring(1, pUriRes.length() - 1));
          if(vSource.hGetStatus() != 2) return null;
          vDef = new XResource();
          vDef.hSetUriRes(vSource.hGetUri().substring(vItem.fSource.hGetUri().length()).concat("/"));
        } else {
          vSource = vItem.fSource.hFindSource(pUriRes.substring(1));
          if(vSource.hGetStatus() != 1) return null;
          vDef = new XResource();
          vDef.hSetUriRes(vSource.hGetUri().substring(vItem.fSource.hGetUri().length()));
        }
      } else {
        // Un item simple
        vSource = vItem.fSource;
        vDef = new XResource();
        vDef.hSetUriRes(".");
      }
      vDef.hSetIdItem(pId);
      vDef.hSetLastModif(new Date(vSource.hGetLastModifWithChilds()));
      vDef.hSetLength(vSource.hGetSize());
      // Unlike hGetResourceDef, the length is set for every source, and the folder flag only when
      // the size is 0.
      if(vDef.hGetLength() == 0) vDef.hSetIsFolder(vSource.hGetStatus() == 2);

      vDef.hSetInputStream(vSource.hGetInputStream());
    } else {
      File vFile = xGetTransformation(vItem, pUriRes, pTransforms, null);
      if(vFile == null) return null;
      vDef = new XResource();
      vDef.hSetUriRes(pUriRes);
      vDef.hSetIdItem(pId);
      vDef.hSetLastModif(new Date(vItem.fSource.hGetLastModifWithChilds()));
      vDef.hSetLength((int) vFile.length());
      if(vDef.hGetLength() == 0) vDef.hSetIsFolder(vFile.isDirectory());
      vDef.hSetInputStream(new BufferedInputStream(new FileInputStream(vFile)));
    }
    return vDef;
  }

  public final boolean hIsMultiStream(String pFormat) throws Exception {
    // Only the formats "folder" and "videomp7" are treated as multi-stream.
    return "folder".equals(pFormat) || "videomp7".equals(pFormat);
  }

  /**
   * Permet de lister les uris de ressources.  
   *   
   * @param pPrefixUri Un préfixe d'uri de ressource ou null.  
   * @param pDirectChildsOnly Si vrai, seulement les uri directs enfants.  
   * @param pListToAppend La list où ajouter les uri.  
   * @throws Exception  
   */
  public final int hListResourceDef(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pPrefixUri);
    XItemCache  vItem = fRepos.fItems[pId];
    if(vItem == null) return 0;
    IHSource vParent;
    // Prefixes of null, empty, "/" or not starting with '/' list from the item root. Otherwise the
    // leading '/' is dropped before lookup.
    if((pPrefixUri == null)||(pPrefixUri.length() <= 1)||(pPrefixUri.charAt(0) != '/')) {
      // Un item simple
      vParent = vItem.fSource;
    } else {
      vParent = vItem.fSource.hFindSource(pPrefixUri.substring(1));
    }
    List vChilds = new ArrayList();
    vParent.hListSourceChilds(vChilds);
    int vNb = 0;
    IHSource vSrcChild;
    String vUriItem = vItem.fSource.hGetUri();
    for(int i = 0; i < vChilds.size(); i++) {
      vSrcChild = (IHSource) vChilds.get(i);
      // The depth is 0 for direct children only and MAX_VALUE otherwise. xAddResourceDef
      // decrements it before recursing, so a depth of 0 never descends into subfolders.
      vNb += xAddResourceDef(pListToAppend, vSrcChild, vUriItem, pId, (pDirectChildsOnly ? 0 : Integer.MAX_VALUE));
    }
    return vNb;
  }

  /**
   * Ajoute la définition d'une sources enfants.  
   * Liste tous les sous enfants de l'enfant.  
   *   
   * @param pSource L'item à ajouter.  
   * @param pUriItem L'uri de l'item sur le repository  
   * @throws Exception  
   */
  protected final int xAddResourceDef(List pListToAppend, IHSource pSource, String pUriItem, int pId, int pDepth) throws Exception {
    int vNb = 0;
    int vStatus = pSource.hGetStatus();
    // Status -1 sources are skipped, and so are folders named ".svn" along with everything under
    // them.
    if(vStatus == -1) return vNb;
    if((vStatus == 2) && pSource.hGetName().equals(".svn")) return vNb;
    XResource vDef = new XResource();
    vDef.hSetIdItem(pId);
    vDef.hSetLastModif(new Date(pSource.hGetLastModifWithChilds()));
    vDef.hSetLength(pSource.hGetSize());
    if(vStatus == 2) {
      vDef.hSetUriRes(pSource.hGetUri().substring(pUriItem.length()).concat("/"));
      vDef.hSetIsFolder(true);
    } else {
      vDef.hSetUriRes(pSource.hGetUri().substring(pUriItem.length()));
    }
    pListToAppend.add(vDef);
    vNb++;
    // The depth is decremented after the entry is added, so recursion into children happens only
    // while it stays positive. For example, MAX_VALUE gives an effectively unlimited descent.
    pDepth--;
    if((vStatus == 2) && (pDepth > 0)) {
      List vChilds = new ArrayList();
      pSource.hListSourceChilds(vChilds);
      IHSource vSrcChild;
      for(int i = 0; i < vChilds.size(); i++) {
        vSrcChild = (IHSource) vChilds.get(i);
        vNb += xAddResourceDef(pListToAppend, vSrcChild, pUriItem, pId, pDepth);
      }
    }
    return vNb;
  }

  /**  
   * Liste les propriété des ressource du média d'un item  
   * @param pListToAppend La lite à peupler  
   * @param pId l'id de l'item  
   * @param pFormat Le format du contenu  
   * @param pPrefixUri Un préfixe d'uri de ressource ou null.  
   * @param pDirectChildsOnly Si vrai, seulement les uri directs enfants.  
   * @throws Exception  
   * @return  
   */
  public final int hListResourceProps(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception {
    return hListResourceDef(pListToAppend, pId, pFormat, pPrefixUri, pDirectChildsOnly, pTransaction);
  }

  /**
   * Permet de lister les uris de ressources.  
   *   
   * @param pPrefixUri Un préfixe d'uri de ressource ou null.  
   * @param pDirectChildsOnly Si vrai, seulement les uri direct's enfants.  
   * @param pListToAppend La list où ajouter les uri.  
   */
  public final int hListUriRes(List pListToAppend, int pId, String pFormat, String pPrefixUri, boolean pDirectChildsOnly, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pPrefixUri);
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return 0;
    IHSource vParent;
    // This differs from hListResourceDef: "." also selects the root here, and "/" is looked up
    // with an empty path.
    if((pPrefixUri == null)||(pPrefixUri.length() == 0)||(pPrefixUri.equals("."))) {
      // Un item simple
      vParent = vItem.fSource;
    } else {
      vParent = vItem.fSource.hFindSource(pPrefixUri.substring(1));
    }
    return xListUriRes(pListToAppend, vParent, vItem.fSource.hGetUri(), (pDirectChildsOnly ? 0 : Integer.MAX_VALUE));
  }

  /**
   * Ajoute la définition d'une sources enfants.  
   * Liste tous les sous enfants de l'enfant.  
   *   
   * @param pSource L'item à ajouter.  
   * @param pUriItem L'uri de l'item sur le repository  
   * @throws Exception  
   */
  protected final int xListUriRes(List pListToAppend, IHSource pSource, String pUriItem, int pDepth) throws Exception {
    int vNb = 0;
    List vChilds = new ArrayList();
    pSource.hListSourceChilds(vChilds);
    IHSource vSrcChild;
    for(int i = 0; i < vChilds.size(); i++) {
      vSrcChild = (IHSource) vChilds.get(i);
      int vStatus = vSrcChild.hGetStatus();
      // Only files (status 1) and non-".svn" folders (status 2) are listed. Folder uris end with
      // '/', and recursion continues while pDepth is above 0, decreasing by 1 per level.
      if(vStatus == 1) {
        pListToAppend.add(vSrcChild.hGetUri().substring(pUriItem.length()));
        vNb++;
      } else if((vStatus == 2) && !vSrcChild.hGetName().equals(".svn")) {
        pListToAppend.add(vSrcChild.hGetUri().substring(pUriItem.length()).concat("/"));
        vNb++;
        if(pDepth > 0) vNb += xListUriRes(pListToAppend, vSrcChild, pUriItem, pDepth - 1);
      }
    }
    return vNb;
  }

  /**
   * Permet d'ajouter / mettre à jour une ressource sur le repository.  
   *   
   * @param pId Identifiant de l'item.  
   * @param pUriRes Uri de la ressources à ajovuter/mettre à jour.   
   * @param pContent Le flux contenant les données à écrire. Si null supprimer.  
   * @throws Exception  
   */
  public final void hWrite(int pId, String pFormat, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) throw HLogMgr.hNewException("l'id '" + pId + "' est inconnu.");
    IHSource vSource;
    if((pUriRes == null)||(pUriRes.length() == 0)||(pUriRes.equals("."))) {
      vSource = vItem.fSource;
    } else {
      vSource = vItem.fSource.hFindSource(pUriRes.substring(1));
    }
    // Cas d'un fichier existant devient dossier ou inversement...
    int vStatus = vSource.hGetStatus();
    if((vStatus == 1) && (pContent == null)){
      // on vire le fichier
      vSource.hRemove();
    } else if((vStatus == 2) && (pContent != null)){
      // on vire le dossier
      vSource.hRemove();
    }
    // Non-null content is written and the stream is always closed. A null content creates a folder
    // instead of deleting.
    if(pContent != null) {
      OutputStream vStream = vSource.hGetOutputStream();
      if(vStream != null){
        try{
          HStream.hWrite(pContent, vStream);
        }finally {
          vStream.close();
        }
      }
    } else {
      vSource.hNewFolder();
    }
    ((XTransactionFs) pTransaction).hAddItem(vItem);
  }

  public boolean hTransformItem2MultiRes(int pId, IHTransaction pTransaction, String pNewUriRes) throws Exception {
    xCheckUriRes(pNewUriRes);
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) throw HLogMgr.hNewException("l'id '" + pId + "' est inconnu.");
    IHSource vSource = vItem.fSource;
    int vStatus = vSource.hGetStatus();
    // Only a single-file item (status 1) is converted, and false is returned otherwise. A random
    // "tmp" folder is made next to the file, the file is moved into it under pNewUriRes, and then
    // that folder is moved to the item's original place.
    if(vStatus == 1) {
      // On fait de la place pour accueillir le dossier
      IHSource vParent = vSource.hFindSource("..");
      String vNewSuffix = vParent.hNewRandomFolder("tmp");
      // If no temporary folder could be created, nothing is moved but true is still returned and
      // the item is still registered.
      if(vNewSuffix != null){
        IHSource vNewFolder = vSource.hFindSourceFromFile("tmp" + vNewSuffix);
        IHSource vNewUriRes = vNewFolder.hFindSource(pNewUriRes);
        // On enregistre le fichier sous la bonne uri
        vNewUriRes.hMoveFrom(vSource);
        // On transforme
        vSource.hMoveFrom(vNewFolder);
      }
      ((XTransactionFs) pTransaction).hAddItem(vItem);
      return true;
    } else return false;
  }

  public final int hDeleteRes(int pId, String pFormat, String pUriRes, IHTransaction pTransaction) throws Exception {
    xCheckUriRes(pUriRes);
    XItemCache vItem = fRepos.fItems[pId];
    if(vItem == null) return 0;
    IHSource vSource;
    if((pUriRes == null)||(pUriRes.length() == 0)||(pUriRes.equals("."))) {
      vSource = vItem.fSource;
    } else {
      vSource = vItem.fSource.hFindSource(pUriRes.substring(1));
    }
    // Returns 1 if the source was removed and 0 otherwise, including when the id is unknown.
    return vSource.hRemove() ? 1 : 0;
  }

  public final void wSetParam(String pCode, String pValue) throws Exception {
  }

  /**
   * Vérifie qu'une uri de ressource reste dans l'item (aucun segment "..").
   */
  private static void xCheckUriRes(String pUriRes) throws Exception {
    if(pUriRes == null) return;
    String[] vSegs = pUriRes.split("[/\\\\]");
    for(int i = 0; i < vSegs.length; i++) {
      if(vSegs[i].equals("..")) throw HLogMgr.hNewException("l'uri de ressource '" + pUriRes + "' est invalide.");
    }
  }

  public final void wSetPoolConnection(DataSource pPoolConnection) throws Exception {
  }

  /**
   * Obtient la transformation d'une ressource. La transformation est mise en
   * cache dans le répertoire de cache de l'item.  
   *   
   * @param pItemCache L'item en cache.
   * @param pUriRes Uri de la resource sur l'item. Si l'item est simple pUriRes == null.  
   * @param pTransforms Transformation à obtenir.  
   * @param pSrcPrevTransf La source générée par la dernière transformation  
   *  
   * @return Le fichier contenant la transformation ou null si celle-ci n'a pas  
   * abouti.  
   * @throws Exception  
   */
  protected File xGetTransformation(XItemCache pItemCache, String pUriRes, HTransformParams pTransforms, File pSrcPrevTransf) throws Exception {
    File vFileResult = null;

    // On vérifie si l'item sur lequel est demandé la transformation peut être
    // transformé.  
    IHTransformMgr vTransformMgr = HTransformerMgr.hGetTransformerMgr(null);
    IHTransformer vTransformer = vTransformMgr.hGetTransformer(pTransforms);
    if(vTransformer == null) return vFileResult;

    // Obtient le répertoire de cache de l'item
    CacheMgr vCacheMgr = pItemCache.xGetCacheMgr();
    String vQs = null;
    CacheMgr.CacheDef vCacheDef = null;
    if(pSrcPrevTransf == null) {
      // Si la transformation a déjà été réalisée
      vQs = pTransforms.hGetLastTransform().hGetQueryString();
      vCacheDef = vCacheMgr.getCacheDef(vQs);
      synchronized (vCacheDef) {
        if(vCacheDef.fStatus == 1) {
          int vStartName = vCacheDef.fDef.lastIndexOf('\t');
          vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
          if(vFileResult.exists()) return vFileResult;
        }
      }
    }
    // Obtient l'entrée de cache de la transformation courante
    if((pTransforms.hGetNextTransform() != null)||(vCacheDef == null)) {
      vQs = pTransforms.hGetQueryString();
      vCacheDef = vCacheMgr.getCacheDef(vQs);
    }
    // All work on a cache entry happens while holding a lock on that entry, so two threads asking
    // for the same query string cannot both produce and save a result for it.
    synchronized (vCacheDef) {
      switch(vCacheDef.fStatus){
        // Si la transformation a déjà été réalisée
        case 1:
        // Cache hit: the file name is the text after the last tab of fDef. If the file still
        // exists and another transform is chained, it is reused as the source of the next step, so
        // only the missing tail of the chain is recomputed.
        int vStartName = vCacheDef.fDef.lastIndexOf('\t');
        vFileResult = new File(vCacheMgr, vCacheDef.fDef.substring(vStartName + 1)).getCanonicalFile();
        if(vFileResult.exists()) {
          if(pTransforms.hGetNextTransform() != null) return xGetTransformation(pItemCache, pUriRes, pTransforms.hGetNextTransform(), vFileResult);
          return vFileResult;
        }
        // Il y a une erreur alors on retransforme
        vCacheDef.fDef = vCacheDef.fDef.substring(0, vStartName);
        case 0:
        if(!vCacheMgr.isDirectory()) vCacheMgr.mkdirs();
        // The result file is created with a unique "cach" prefix inside the item's cache
        // directory. The directory is created first because createTempFile requires it to exist.
        vFileResult = File.createTempFile("cach", vTransformer.hGetFileExtension(pTransforms), vCacheMgr).getCanonicalFile();
        Object vIn = null;
        // A File source is preferred when the transformer accepts one. After a chained step this
        // is the previous result file; otherwise it is the resource's file path.
        if(vTransformer.hIsSrcAllowed(File.class, pTransforms)) {
          if(pSrcPrevTransf!=null) {
            vIn = pSrcPrevTransf;
          } else {
            String vPath = null;
            if((pUriRes == null)||(pUriRes.length() == 0)) {
              // Un item simple
              vPath = pItemCache.fSource.hGetUrlFileFormat();
            } else {
              IHSource vTransf = pItemCache.fSource.hFindSource(pUriRes.substring(1));
              if(vTransf != null) {
                vPath = vTransf.hGetUrlFileFormat();
              }
            }
            if(vPath != null) {
              vIn = new File(vPath);
            }
          }
        }
        // Stream fallback, used when the transformer refuses File input or no path was found.
        // Streams opened here are closed in the finally block.
        if(vIn == null) {
          if(pSrcPrevTransf!=null) {
            vIn = new BufferedInputStream(new FileInputStream(pSrcPrevTransf));
          } else {
            IHSourceElem vElem;
            if((pUriRes == null)||(pUriRes.length() == 0)) {
              vElem = pItemCache.fSource;
            } else {
              vElem = pItemCache.fSource.hFindElemByPath(pUriRes.substring(1));
            }
            vIn = vElem.hGetInputStream();
          }
        }
        Object vOut = null;
        // vOut stays null if the transformer accepts neither a File nor an OutputStream result.
        if(vTransformer.hIsResAllowed(File.class, null)) {
          vOut = vFileResult;
        } else if(vTransformer.hIsResAllowed(OutputStream.class, null)) {
          vOut = new BufferedOutputStream(new FileOutputStream(vFileResult));
      }
      try{
        /* Appeler la Tranformation */
        vTransformer.hTransform(vIn, vOut, pTransforms);
        if(vOut instanceof OutputStream) ((OutputStream)vOut).close();
        if(vCacheDef.fStatus == 1) {
          vCacheMgr.saveCacheDef(vCacheDef, vFileResult);
        } else {
          vCacheMgr.saveNewCacheDef(vCacheDef, vFileResult);
        }
        /* On enchaine la prochaine transfo demandée */
        if(pTransforms.hGetNextTransform() != null) {
          return xGetTransformation(pItemCache, pUriRes, pTransforms.hGetNextTransform(), vFileResult);
        }
      } catch (Throwable e) {
        vFileResult.delete();
        vFileResult = null;
        if(e instanceof Exception) throw (Exception)HLogMgr.hAddMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + pItemCache);
        if(e instanceof Error) throw (Error)HLogMgr.hAddMessage(e, "Echec à la transformation '" + vQs + "' sur l'item " + pItemCache);
        throw (Exception)HLogMgr.hAddMessage(new Exception("Echec à la transformation '" + vQs + "' sur l'item " + pItemCache), HLogMgr.hGetMessage(e));
      } finally {
        // Only InputStream and OutputStream objects are closed here; File objects need no release.
        if(vIn != null && vIn instanceof InputStream){
          ((InputStream)vIn).close();
        }
        if(vOut != null && vOut instanceof OutputStream){
          ((OutputStream)vOut).close();
        }
      }
    }
    }
    return vFileResult;
  }

}
