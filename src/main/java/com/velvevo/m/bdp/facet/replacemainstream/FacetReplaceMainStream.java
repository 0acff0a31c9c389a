/*
 * Returns the source, with its main stream optionally replaced by a child file and optionally run
 * through the following transforms with a workspace cache. The first listed file whose content
 * status is not -1 is overlaid with the source in a locked multi-source server, both at the
 * source's root path. When a next transform exists, an up-to-date cache file is served. Otherwise
 * the transforms write into the cache file, which is saved on success and cancelled on any
 * failure.
 */
package com.velvevo.m.bdp.facet.replacemainstream;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.facet.SourceFacet;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.relocate.SrcFeatureRelocate;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.helpers.util.SrcServerMultiSources;

import eu.velvevo.fw.log.LogMgr;

import java.io.File;

public class FacetReplaceMainStream extends Facet {

  public FacetReplaceMainStream(IHItemType pItemType, String pCodeFacet, String pRegSgn) {
    super(pItemType, pCodeFacet, pRegSgn);
  }
  
  public ISrcNode getFacet(IWspSrc pSrc, String pIdSubItem, HTransformParams pParams) throws Exception{
    ISrcNode lSrcNodeRen = pSrc;
    String[] lListFiles = pParams.hGetValues("file");
    // Both overlays are mounted at this same root path, the source first and the child second.
    String lRootPath = "/" + pSrc.getSrcName();
    for(int i=0; i<lListFiles.length; i++){
      ISrcNode lChildNode = pSrc.findNodeChild(lListFiles[i]);
      // -1 : fichier introuvable
      if(lChildNode.getContentStatus() != -1){
        SrcServerMultiSources lSvrMS = new SrcServerMultiSources();
        lSvrMS.addOverlay(lRootPath, SrcFeatureRelocate.relocateAsRoot(pSrc));
        lSvrMS.addOverlay(lRootPath, SrcFeatureRelocate.relocateAsRoot(lChildNode));
        lSvrMS.setOverlaysLocked(true);
        lSrcNodeRen =  new SrcNodeFrontEnd(lSvrMS, lRootPath);
        // Only the first existing file in the list is used.
        break;
      }
    }
    
    HTransformParams lNextParams = pParams.hGetNextTransform();
    if(lNextParams != null){
      IFacetCache lFacetCache = pSrc.getWorkspace().getFacetCache(pSrc.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE), pIdSubItem, pParams);
      if(lFacetCache.isUpToDate()) {
        File lCache = lFacetCache.getFileCache();
        lSrcNodeRen = new SourceFacet(FsMiniFactory.newNodeFromPath(lCache.getCanonicalPath(), true), -99L, null);
      } else { // Execution de la transformation
        try {
          File lCache = lFacetCache.getFileCache();
          execNextTransforms(lNextParams, lSrcNodeRen, lCache);
          lFacetCache.saveCache();
          lSrcNodeRen = FsMiniFactory.newNodeFromCanonicalFile(lCache, true);
        } catch (Exception e){
          lFacetCache.cancelCache();
          throw e;
        } catch (Throwable t){
          lFacetCache.cancelCache();
          throw LogMgr.newException(t.toString());
        }
      }

    } 
    return lSrcNodeRen;
  }

}
