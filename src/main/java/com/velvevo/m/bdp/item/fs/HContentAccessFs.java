/*
 * Reads, describes, lists and writes the resources of items stored as source nodes in a filesystem
 * workspace. Each public entry first resolves the item cache under the workspace lock. It then
 * either works on the node found by a path taken from the resource uri, or, when transform params
 * are given, has the item data build a transformed file and reports on that file. Resource uris
 * are relative to the item source uri: a folder uri ends with '/', and "." names the item itself.
 * Before content is written, Link and Ref attribute uris are rewritten to source ids through the
 * item type's rename module and IdReplacement.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemDef;
import com.velvevo.m.bdp.itemcontent.IHContentAccess;
import com.velvevo.m.bdp.itemcontent.IHResource;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemcontent.base.XResource;
import com.velvevo.m.bdp.module.rename.HRenamingPlan;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.mime.MimeMgr;
import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HContentAccessFs implements IHContentAccess {

  protected HRepositoryFsBase fRepos = null;

  /**
   * Renaming plan that maps a reference uri to the source id of the content it points to,
   * resolving the uri from fSrcFrom. When the uri is already an id, cannot be resolved, has no id,
   * or resolution throws, the old uri is kept.
   */
  public static class IdReplacement extends HRenamingPlan {
    protected ISrcNode fSrcFrom = null;

    public IdReplacement(ISrcNode pSrcFrom) {
      fSrcFrom = pSrcFrom;
    }

    @Override
    public String getNewRefUri(String pOldRefUri) {
      try {
        if(SrcFeatureIds.isSrcId(pOldRefUri)) return pOldRefUri;
        ISrcContent vPointed = fSrcFrom.findContentByUri(pOldRefUri);
        if(vPointed == null) return pOldRefUri;
        String vNewRefUri = SrcFeatureIds.getSrcId(vPointed);
        if(vNewRefUri == null) return pOldRefUri;
        return vNewRefUri;
      } catch(Exception e) {
        LogMgr.publishException(e);
        return pOldRefUri;
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velvevo.m.bdp.module.rename.HRenamingPlan#isInPlan(java.lang. String)
     */
    @Override
    public boolean isInPlan(String pRefUri) {
      return false;
    }
  }

  /**
   * Turns a file node into a folder that holds the file under pNewUriRes. It creates a randomly
   * named temp folder in the parent, moves the source to tmp/pNewUriRes, and then moves the temp
   * folder to the source's old place. Example: file "a.xml" with pNewUriRes "main.xml" becomes
   * "a.xml/main.xml". If no temp folder is created, nothing happens.
   */
  public static void transformFileToFolder(ISrcNode pSource, String pNewUriRes) throws Exception {
    ISrcNode vParent = SrcFeaturePaths.findNodeByPath(pSource, "..", false);
    ISrcNode vTmpFolder = SrcFeatureRandom.newRandomFolder(vParent, "tmp", "");
    if(vTmpFolder != null) {
      boolean vMoved = false;
      try {
        ISrcNode vNewUriRes = SrcFeaturePaths.findNodeByPath(vTmpFolder, pNewUriRes, false);
        SrcFeatureCopyMove.move(pSource, vNewUriRes);
        vMoved = true;
        SrcFeatureCopyMove.move(vTmpFolder, pSource);
      } catch(Exception e) {
        // The temp folder is deleted only if the first move failed. After that move it holds the
        // file's content, so deleting it would lose data.
        if(!vMoved) vTmpFolder.removeSrc();
        throw e;
      }
    }
  }

  public HContentAccessFs(HRepositoryFsBase pRepository) {
    fRepos = pRepository;
  }

  @Override
  public final InputStream hReadStream(IHItemDef pItemDef, String pUriRes, HTransformParams pTransforms,
      IHTransaction pTransaction) throws Exception {
    // Without an item cache the result is null.
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return null;
    // Without transforms, the resource node is opened directly. With transforms, the item data
    // writes a transformed file and a buffered stream over that file is returned, or null if no
    // file was produced.
    if(pTransforms == null) {
      ISrcContent vElem = WspSrcUtil.findSrcNodeFromItemUriRes(vItem.getSource(), pUriRes);
      return vElem.newInputStream(false);
    }
    ISrcNode vSrc = pUriRes != null && pUriRes.length() != 0
        ? SrcFeaturePaths.findNodeByPath(vItem.getSource(), xGetPathFromUriRes(pUriRes), false)
        : vItem.getSource();
    int vSrcStatus = vSrc.getContentStatus();
    // The boolean flag is true when the node is a folder (status 2).
    File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
    if(vFile != null) return new BufferedInputStream(new FileInputStream(vFile));
    return null;
  }

  /**
   * Returns a filesystem path, not a stream. Untransformed resources give the node's alternate-url
   * file path. Transformed ones give the canonical path of the generated file, or null if none was
   * produced.
   */
  public final String hGetUrlFileFormat(IHItemDef pItemDef, String pUriRes, HTransformParams pTransforms,
      IHTransaction pTransaction) throws Exception {
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return null;
    ISrcNode vItemSrc = vItem.getSource();
    if(pTransforms == null) {
      ISrcContent vElem;
      // A null, empty or "/" uri, or one without a leading slash, addresses the item node itself.
      if(!isUriResDefined(pUriRes)) vElem = vItemSrc;
      else vElem = SrcFeaturePaths.findContentByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
      return SrcFeatureAlternateUrl.getFilePath(vElem);
    }
    ISrcNode vSrc = pUriRes != null && pUriRes.length() != 0
        ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false)
        : vItemSrc;
    int vSrcStatus = vSrc.getContentStatus();
    File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
    return vFile != null ? vFile.getCanonicalPath() : null;
  }


  /**
   * Builds resource metadata without opening any content. Untransformed, it checks the node's
   * status against the request (folder or file) and returns null on a mismatch.
   */
  @Override
  public final IHResourceDef hGetResourceDef(IHItemDef pItemDef, String pUriRes, HTransformParams pTransforms,
      IHTransaction pTransaction) throws Exception {
    XResource vRes = null;
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return null;
    ISrcNode vItemSrc = vItem.getSource();

    if(pTransforms == null) {
      ISrcNode vSource;
      if(isUriResDefined(pUriRes)) {
        // A trailing slash asks for a folder. Both slashes are stripped, e.g. "/img/" becomes
        // "img", and the node must be a folder (status 2). The stored uri is the part of the node
        // uri after the item uri, with '/' appended.
        if(pUriRes.charAt(pUriRes.length() - 1) == '/') { // demande d'un folder
          vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, pUriRes.substring(1, pUriRes.length() - 1), false);
          if(vSource.getContentStatus() != 2) return null;
          vRes = new XResource();
          vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()).concat("/"));
          vRes.hSetIsFolder(true);
        } else {
          vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
          // A file request must resolve to content (status 1). Any other status, such as a folder
          // or a conflict, gives null.
          if(vSource.getContentStatus() != 1) return null;
          vRes = new XResource();
          vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()));
        }
      } else {
        vSource = vItemSrc;
        vRes = new XResource();
        vRes.hSetUriRes(".");
        vRes.hSetIsFolder(vSource.getContentStatus() == 2);
      }
      vRes.hSetUriItem(pItemDef.getUri());
      // Files report their own modification time and size. Folders report the latest modification
      // time including their children.
      if(!vRes.hIsFolder()) {
        vRes.hSetLastModif(new Date(vSource.getLastModif()));
        vRes.hSetLength(vSource.getContentSize());
      } else {
        vRes.hSetLastModif(new Date(vSource.getLastModifWithChildren()));
      }
      vRes.hSetRights(SrcFeatureRights.getAllowedRights(vSource));
    } else {
      // Transformed metadata describes the generated file, but the modification time comes from
      // the item source and its children. The length is cast to int.
      ISrcNode vSrc = pUriRes != null && pUriRes.length() != 0
          ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false)
          : vItemSrc;
      int vSrcStatus = vSrc.getContentStatus();
      File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
      if(vFile == null) return null;
      vRes = new XResource();
      vRes.hSetUriRes(pUriRes);
      vRes.hSetUriItem(pItemDef.getUri());
      vRes.hSetLastModif(new Date(vItemSrc.getLastModifWithChildren()));
      vRes.hSetIsFolder(vFile.isDirectory());
      if(!vRes.hIsFolder()) {
        vRes.hSetLength((int) vFile.length());
      }
    }
    return vRes;
  }

  /**
   * Same resolution as hGetResourceDef, but for files it also opens the content stream and sets a
   * content type. Rights are not filled in here.
   */
  @Override
  public final IHResource hGetResource(IHItemDef pItemDef, String pUriRes, HTransformParams pTransforms,
      IHTransaction pTransaction) throws Exception {
    XResource vRes = null;
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return null;
    ISrcNode vItemSrc = vItem.getSource();
    if(pTransforms == null) {
      ISrcNode vSource;
      if(isUriResDefined(pUriRes)) {
        if(pUriRes.charAt(pUriRes.length() - 1) == '/') { // demande d'un folder
          vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, pUriRes.substring(1, pUriRes.length() - 1), false);
          if(vSource.getContentStatus() != 2) return null;
          vRes = new XResource();
          vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()).concat("/"));
        } else {
          vSource = SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false);
          if(vSource.getContentStatus() != 1) return null;
          vRes = new XResource();
          vRes.hSetUriRes(vSource.getSrcUri().substring(vItemSrc.getSrcUri().length()));
        }
      } else {
        vSource = vItemSrc;
        vRes = new XResource();
        vRes.hSetUriRes(".");
      }
      vRes.hSetUriItem(pItemDef.getUri());
      // The folder flag is set after resolution, so the "." case also gets it from the item's
      // status.
      vRes.hSetIsFolder(vSource.getContentStatus() == 2);
      if(!vRes.hIsFolder()) {
        vRes.hSetLastModif(new Date(vSource.getLastModif()));
        vRes.hSetLength(vSource.getContentSize());
        vRes.hSetInputStream(vSource.newInputStream(false));
        // This identity check matches only the "." literal set above for the item itself. The item
        // uses its own content type, while sub-resources get a MIME type guessed from their uri.
        if(vRes.hGetUriRes() == ".") {
          vRes.hSetContentType(vItemSrc.getContentType());
        } else {
          vRes.hSetContentType(MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vRes.hGetUriRes()));
        }
      } else {
        vRes.hSetLastModif(new Date(vSource.getLastModifWithChildren()));
      }
    } else {
      ISrcNode vSrc = pUriRes != null && pUriRes.length() != 0
          ? SrcFeaturePaths.findNodeByPath(vItemSrc, xGetPathFromUriRes(pUriRes), false)
          : vItemSrc;
      int vSrcStatus = vSrc.getContentStatus();
      File vFile = vItem.getDatas().transformAsStream(vSrc, vSrcStatus == 2, pTransforms, null);
      if(vFile == null) return null;
      vRes = new XResource();
      vRes.hSetUriRes(pUriRes);
      vRes.hSetUriItem(pItemDef.getUri());
      vRes.hSetLastModif(new Date(vItemSrc.getLastModifWithChildren()));
      vRes.hSetIsFolder(vFile.isDirectory());
      if(!vRes.hIsFolder()) {
        vRes.hSetLength((int) vFile.length());
        vRes.hSetInputStream(new BufferedInputStream(new FileInputStream(vFile)));
        // The content type is the MIME type that the last transformer in the chain declares for
        // its own params.
        HTransformParams vLastTransform = pTransforms.hGetLastTransform();
        IHTransformer vTransformer = HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(vLastTransform);
        vRes.hSetContentType(vTransformer.hGetMimeType(vLastTransform));
      }
    }
    return vRes;
  }

  /**
   * Appends a definition for pSource and, for folders, its descendants down to pDepth levels, and
   * returns how many were added. Nodes with a negative status are skipped together with their
   * subtree. pUriItem is the prefix removed from node uris; pUri is the item uri stored in each
   * definition.
   */
  protected final int xAddResourceDef(List pListToAppend, ISrcNode pSource, String pUriItem, String pUri, int pDepth)
      throws Exception {
    int vNb = 0;
    int vStatus = pSource.getContentStatus();
    if(vStatus > -1) {
      XResource vRes = new XResource();
      vRes.hSetUriItem(pUri);
      vRes.hSetLastModif(new Date(pSource.getLastModifWithChildren()));
      if(vStatus == 2) {
        vRes.hSetUriRes(pSource.getSrcUri().substring(pUriItem.length()).concat("/")); // le path pour un folder ce termine par un '/'
        vRes.hSetIsFolder(true);
      } else {
        vRes.hSetLength(pSource.getContentSize());
        vRes.hSetUriRes(pSource.getSrcUri().substring(pUriItem.length()));
      }
      vRes.hSetRights(SrcFeatureRights.getAllowedRights(pSource));
      pListToAppend.add(vRes);
      vNb++;
      // Depth counts the current node. With depth 1 the node is added, depth drops to 0 and its
      // children are not visited. With Integer.MAX_VALUE the whole subtree is added.
      pDepth--;
      if(vStatus == 2 && pDepth > 0) {
        List vChilds = new ArrayList();
        pSource.listChildrenNodes(vChilds);
        for(int i = 0; i < vChilds.size(); i++) {
          ISrcNode vSrcChild = (ISrcNode) vChilds.get(i);
          vNb += xAddResourceDef(pListToAppend, vSrcChild, pUriItem, pUri, pDepth);
        }
      }
    }
    return vNb;
  }

  @Override
  public final int hListUriRes(List pListToAppend, IHItemDef pItemDef, String pPrefixUri, boolean pDirectChildsOnly,
      IHTransaction pTransaction) throws Exception {
    // With no item cache, nothing is listed and 0 is returned.
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return 0;
    ISrcNode vSource = vItem.getSource();
    // The item uri is taken before any prefix moves vSource, so listed uris stay relative to the
    // item and not to the prefix.
    String vUriItem = vSource.getSrcUri();
    if(isUriResDefined(pPrefixUri)) {
      vSource = SrcFeaturePaths.findNodeByPath(vItem.getSource(), xGetPathFromUriRes(pPrefixUri), false);
    }
    // Depth 0 still lists the direct children, because xListUriRes recurses only while depth is
    // above 0.
    return xListUriRes(pListToAppend, vSource, vUriItem, pDirectChildsOnly ? 0 : Integer.MAX_VALUE);
  }

  @Override
  public final int hListResourceDef(List pListToAppend, IHItemDef pItemDef, String pFormat, String pUriRes, boolean pImmediatChild,
      IHTransaction pTransaction) throws Exception {
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) return 0;
    // Only the children of the resolved node are described, not the node itself. pImmediatChild
    // gives depth 1, which adds each child without its descendants.
    ISrcNode vSource = isUriResDefined(pUriRes) ? SrcFeaturePaths.findNodeByPath(vItem.getSource(), xGetPathFromUriRes(pUriRes), false) : vItem.getSource();
    List vChilds = new ArrayList();
    vSource.listChildrenNodes(vChilds);
    int vNb = 0;
    for(int i = 0; i < vChilds.size(); i++) {
      vNb += xAddResourceDef(pListToAppend, (ISrcNode) vChilds.get(i), vItem.getSource().getSrcUri(), pItemDef.getUri(), pImmediatChild ? 1 : Integer.MAX_VALUE);
    }
    return vNb;
  }

  /**
   * Liste récursivement, le fold root n'est pas inclue dans la sélection.
   */
  protected final int xListUriRes(List pListToAppend, ISrcNode pSource, String pUriItem, int pDepth) throws Exception {
    // Content children (status 1) add their relative uri, and folders (status 2) add it with '/'
    // and recurse with one less depth. Other statuses are skipped. Example: depth 0 lists children
    // only, and depth 1 also lists grandchildren.
    int vNb = 0;
    List vChilds = new ArrayList();
    pSource.listChildrenNodes(vChilds);
    for(int i = 0; i < vChilds.size(); i++) {
      ISrcNode vSrcChild = (ISrcNode) vChilds.get(i);
      int vStatus = vSrcChild.getContentStatus();
      if(vStatus == 1) {
        pListToAppend.add(vSrcChild.getSrcUri().substring(pUriItem.length()));
        vNb++;
      } else if(vStatus == 2) {
        pListToAppend.add(vSrcChild.getSrcUri().substring(pUriItem.length()).concat("/"));
        vNb++;
        if(pDepth > 0) vNb += xListUriRes(pListToAppend, vSrcChild, pUriItem, pDepth - 1);
      }
    }
    return vNb;
  }

  @Override
  public final void hWrite(IHItem pItem, String pUriRes, InputStream pContent, IHTransaction pTransaction) throws Exception {
    XItemCache vItem = xGetItemCache(pItem);
    WspSrcNodeItem vItemSource = vItem.getSource();
    WspSrcNodeItem vSource = (WspSrcNodeItem) WspSrcUtil.findSrcNodeFromItemUriRes(vItemSource, pUriRes);
    // The write goes to the sub node of the resolved item node.
    ISrcNode vSubSource = vSource.getSubSrcNode();
    // statut : -2 conflit, 1 contenu, 2 dossier
    int vStatus = vSubSource.getContentStatus();
    if((vStatus == -2)) throw new Exception("Conflict uri : " + vSubSource.getSrcUri());
    // Removal happens before writing, so a file can become a folder (null content) or a folder can
    // become a file. Writing content over existing content replaces it without removing it first.
    if(vStatus == 1 && pContent == null) vSubSource.removeSrc();
    else if(vStatus == 2 && pContent != null) {
      vSubSource.removeSrc();
    }
    if(pContent != null) {
      // getOrCreateSrcId may create an id as a side effect. References are rewritten only when the
      // target has an id.
      if(SrcFeatureIds.getOrCreateSrcId(vSubSource) != null) pContent = replaceUriById(pItem, vSource, pContent);
      SrcFeatureStreams.writeFrom(vSubSource, pContent);
    } else vSubSource.createAsFolder();
  }

  /**
   * Removes one leading slash, e.g. "/a/b" becomes "a/b". An empty string throws, so callers first
   * check it with isUriResDefined or a length test.
   */
  protected String xGetPathFromUriRes(String pUriRes) {
    return pUriRes.charAt(0) == '/' ? pUriRes.substring(1) : pUriRes;
  }

  /**
   * An unknown item throws. Only an item whose sub node is content (status 1) is converted,
   * returning true. A folder or any other status returns false unchanged.
   */
  public boolean hTransformItem2MultiRes(IHItemDef pItemDef, IHTransaction pTransaction, String pNewUriRes) throws Exception {
    XItemCache vItem = xGetItemCache(pItemDef);
    if(vItem == null) throw LogMgr.newException("l'id '" + pItemDef + "' est inconnu.");
    ISrcNode vSource = vItem.getSource().getSubSrcNode();
    int vStatus = vSource.getContentStatus();
    if(vStatus == 1) {
      transformFileToFolder(vSource, pNewUriRes);
      return true;
    }
    return false;
  }

  protected boolean isUriResDefined(String pUriRes) {
    // Needs a leading slash and at least one more character, so "/" and "img/a.png" both count as
    // undefined and address the item.
    return pUriRes != null && pUriRes.length() > 1 && pUriRes.charAt(0) == '/';
  }

  protected XItemCache xGetItemCache(IHItemDef pItemDef) throws Exception {
    // synchronized sur le workspace
    synchronized(pItemDef.hGetWorkspace()) {
      ISrcNode vNode = pItemDef.getSrcNode();
      if(vNode != null) return ((WspSrcNodeItem) vNode).xGetItemCacheData().getItemCache();
      return ((HWorkspaceFs) pItemDef.hGetWorkspace()).xGetOrCreateItemCache(pItemDef.getUri(), false);
    }
  }

  /**
   * Rewrites each Link or Ref attribute that is not already an id to the id of the node it points
   * to, creating the id if needed. Only if some attribute changed and the item type has a rename
   * module is the content passed through renameStream, wrapped as a one-shot node at the target
   * uri. Otherwise the original stream is returned.
   */
  protected InputStream replaceUriById(IHItem pItem, ISrcNode pTarget, InputStream pContent) throws Exception {
    boolean vFoundUris = false;
    if(pItem.hCountAttrs() > 0) {
      Iterator vIterator = pItem.hGetAttrs();
      while(vIterator.hasNext()) {
        IHAttr vAttr = (IHAttr) vIterator.next();
        if(vAttr.hGetTypeAttr() == "Link" || vAttr.hGetTypeAttr() == "Ref") {
          if(SrcFeatureIds.isSrcId(vAttr.getRefUri())) continue;
          ISrcNode vPointed = pItem.hGetWorkspace().findNodeByUri(vAttr.getRefUri());
          String vId = SrcFeatureIds.getOrCreateSrcId(vPointed);
          if(vId != null) {
            vAttr.setRefUri(vId);
            vFoundUris = true;
          }
        }
      }
    }
    if(vFoundUris) {
      IHModuleRename vRenameModule = pItem.hGetItemType().hGetModuleRename();
      if(vRenameModule != null) {
        IByteStream vStream = vRenameModule.renameStream(new IdReplacement(pTarget),
            new SrcNodeOneShot(pTarget.getSrcUri(), pContent, -1, -1L, null), pTarget);
        // When the rename module returns no stream, the original content is kept.
        if(vStream != null) pContent = vStream.getInputStream(true);
      }
    }
    return pContent;
  }
}
