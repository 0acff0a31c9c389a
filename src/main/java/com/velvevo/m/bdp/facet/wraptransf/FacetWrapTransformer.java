/*
 * Returns a basic file-system node for the source's alternate-url file path, or null when there is
 * none. It also builds a transform chain from the module defaults plus copies of the request's
 * following transforms. An overide step is not appended; it writes its parameters into a later
 * request transform. When the chain ends up empty and auto multi-res is on, a folder node is
 * replaced by its child of the same name.
 */
package com.velvevo.m.bdp.facet.wraptransf;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicFactory;

import java.util.List;

public class FacetWrapTransformer extends Facet {

  protected boolean fCheckAutoMultiRes  = false;
  /**
   * Default transform chain parsed from the module's transformParams query string; null when not
   * configured.
   */
  protected HTransformParams fDefaultQS = null;
 
  public FacetWrapTransformer(IHItemType pItemType, String pCodeFacet, String pRegSgn){
    super(pItemType, pCodeFacet, pRegSgn);
  }

  public ISrcNode getFacet(IWspSrc pSrc, String pIdSubItem, HTransformParams pParams) throws Exception {
    // Ajout des paramètres concaténés à ceux du module
    HTransformParams lNextParams = fDefaultQS;
    HTransformParams lParams = pParams.hGetNextTransform();
    if(lParams != null){
      // Appends go to the object returned by hClone rather than to fDefaultQS itself.
      lNextParams = fDefaultQS != null ? fDefaultQS.hClone(true) : null;
      do {
        // Traitement de l'overide
        if(lParams.hGetTransformType().equals("overide")){
          HTransformParams lNewTransform = lParams;
          // The offset counts from the overide step itself: 0 targets that step and 2 targets the
          // second one after it. An unparsable value falls back to 0, and an offset past the chain
          // end leaves nothing to update.
          int lOverideOffset = 0;
          String lOverideOffsetStr = lParams.hGetValueParam("overideOffset");
          if(lOverideOffsetStr!=null && lOverideOffsetStr.length()>0){
            try{
              lOverideOffset = Integer.parseInt(lOverideOffsetStr);
            } catch(Exception e) {
              lOverideOffset = 0;
            }
          }
          int lOffsetCpt = 0;
          while (lOffsetCpt<lOverideOffset && lNewTransform != null) {
            lNewTransform = lNewTransform.hGetNextTransform();
            lOffsetCpt ++;
          }
          if(lNewTransform != null) {// Ajout des paramètres de la Url à la transformation trouvée
            List<HTransformParams.HParam> lListParams = lParams.hGetParams();
            for(int i=0; i<lListParams.size(); i++){
              HTransformParams.HParam lParam = lListParams.get(i);
              // Every other parameter is copied onto the target; only the offset key is skipped.
              if(!lParam.hGetKey().equals("overideOffset")){
                lNewTransform.hPut(lParam.hGetKey(), lParam.hGetValue());
              }
            } // for lParam
          }
        } else {
          if(lNextParams == null) {
            // Other steps are cloned one at a time and kept in request order, either as the start
            // of the chain or appended at its end.
            lNextParams = lParams.hClone(false);
          } else {
            lNextParams.hAddNextTransformAtEnd(lParams.hClone(false));
          }
        }
        lParams = lParams.hGetNextTransform();
      } while (lParams != null);
    }
    
    String lFilePath = SrcFeatureAlternateUrl.getFilePath(pSrc);
    ISrcNode lSrcNode=null;
    if(lFilePath != null){
      lSrcNode = FsBasicFactory.newNodeFromPath(lFilePath);
      // 2 : le noeud est un dossier
      if (lNextParams==null && fCheckAutoMultiRes && lSrcNode.getContentStatus()==2) {
        // Recherche auto du fichier portant le nom du dossier
        lSrcNode = lSrcNode.findNodeChild(lSrcNode.getSrcName());
      }
    }
    return lSrcNode;
  }
  
  protected void xSetDefaultQs(String attStr) throws Exception {
    if(attStr!=null) {
      fDefaultQS = HTransformParams.hNewParamsTransformByQueryString(attStr, "UTF-8");
    }
  }

  protected void xSetCheckAutoMultiRes(String attStr) {
    // Only the exact string true enables the check; null or any other value disables it.
    fCheckAutoMultiRes = attStr!=null && attStr.equals("true") ? true : false;
  }
  
}
