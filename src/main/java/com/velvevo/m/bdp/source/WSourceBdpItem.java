/*
 * Source node for one item of a workspace, or for a path inside it given by fSubUri. Content calls
 * load lazily through xLoadElem, which finds the item's source server and the content at fSubUri,
 * and then forward to that content, fElem. refresh drops the cached content and either rebuilds it
 * or re-shares the top node's item. Child nodes are created on demand and share the parent's
 * loaded item.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.feature.transform.SrcFeatureTransform;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;
import java.util.List;

public class WSourceBdpItem extends WSourceBdp implements ITransformAspect, IRefreshAspect, IFieldsProviderAspect{

  protected String fSpace = null;

  protected String fCode = null;
  
  protected String fSubUri;

  protected ISrcContent fElem = null;
  
  protected HItemDefVersRes fItem = null;
  
  public WSourceBdpItem(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, String pCode, String pSubUri) throws Exception{
    super(pParams);
    fWsp = pWsp;
    fSpace = pSpace;
    fCode = pCode;
    // A null sub-URI means the item's own top node.
    fSubUri = (pSubUri == null) ? "" : pSubUri;
  }
  
  public WSourceBdpItem(XSourceBdpParams pParams, IHWorkspace pWsp, String pSpace, String pCode, String pSubUri, HItemDefVersRes pItem) throws Exception{
    super(pParams);
    fWsp = pWsp;
    fSpace = pSpace;
    fCode = pCode;
    fSubUri = (pSubUri == null) ? "" : pSubUri;
    fItem = pItem;
  }

  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    Object lReturn = null;
    // Base aspects come first and this node's own aspects next. Any other non-bijective aspect is
    // asked of the loaded content, and unmatched bijective ones give null.
    if ((lReturn = super.getAspect(pType)) != null) {
      return lReturn;
    } if (pType == ITransformAspect.TYPE) { 
      return this;
    } else if (pType == IRefreshAspect.TYPE) { 
      return this;
    } else if (pType == IFieldsProviderAspect.TYPE) { 
      return this;
    } else if (!pType.isBijection()){
        xLoadElem();
        lReturn = fElem.getAspect(pType);
    }
    return lReturn;
  }
 
  public boolean refresh() throws Exception {
    fElem = null;
    // For a node inside an item, when refresh is limited to the item, the top item node is loaded
    // and its item object reused, so one item load serves all nodes under it.
    if(fSubUri != "" && fParams.fRefreshOnItemOnly) {
      // Remonte jusqu'a l'item racine pour reutiliser son item charge
      WSourceBdpItem lSrcParentItem = this;
      while( (lSrcParentItem.fParent != null) && (lSrcParentItem.fParent instanceof WSourceBdpItem) ) {
        lSrcParentItem = (WSourceBdpItem) lSrcParentItem.fParent;
      } 
      lSrcParentItem.xLoadElem();
      fItem = lSrcParentItem.fItem;
    } else {
      fItem = null;
    }
    // With auto refresh on and a reused item, nothing is loaded here. fElem stays null and is
    // rebuilt on next access by xLoadElem, which skips SrcFeatureRefresh.
    if(fItem == null || !fParams.fModeRefreshAuto){
      if (fItem == null) {
        fItem = fWsp.hGetItemDefVersRes(fSpace, fCode, null);
      }
      if (fItem == null) {
        fElem = ISrcContent.NULL;
      } else {
        ISrcServer lSrv = HSourceItem.hGetSourceServer(fItem, fWsp, fParams.fCodeModuleDeleg, fParams.fModeRefreshAuto, fParams.fShowOnlyItemWithModuleDeleg);
        if (lSrv == null) {
          fElem = ISrcContent.NULL;
        } else {
          SrcFeatureRefresh.refresh(lSrv);
          fElem = lSrv.findContentByUri(fSubUri);
        }
      }
    }
    return true;
  }
  
  /**
   * ISrcContent.NULL marks a missing item or server. A non-null fElem is never reloaded until
   * refresh clears it.
   */
  protected final void xLoadElem() throws Exception {
    if (fElem == null) {
      if (fItem == null) {
        fItem = fWsp.hGetItemDefVersRes(fSpace, fCode, null);
      }
      if (fItem == null) {
        fElem = ISrcContent.NULL;
      } else {
        ISrcServer lSrv = HSourceItem.hGetSourceServer(fItem, fWsp, fParams.fCodeModuleDeleg, fParams.fModeRefreshAuto, fParams.fShowOnlyItemWithModuleDeleg);
        if (lSrv == null) {
          fElem = ISrcContent.NULL;
        } else {
          fElem = lSrv.findContentByUri(fSubUri);
        }
      }
    }
  }

  @Override
  protected final ISrcNodeLnk findChild(String pName) throws Exception {
    String lSubUri = null;
    // Example: the top node gives "/img" for name img, and a node at "/img" gives "/img/a.png" for
    // a.png. The child shares fItem, which may still be null.
    if (fSubUri == "") {
      lSubUri = "/"+pName;
    } else {
      lSubUri = new StringBuilder(fSubUri.length() + 1 + pName.length()).append(fSubUri).append('/').append(pName).toString();
    }
    return
        new WSourceBdpItem(fParams, fWsp, fSpace, fCode, lSubUri, fItem).setNodeLnkParent(this);
  }

  @Override
  protected final String getOriginalSrcName(){
    if (fSubUri == "") {
      return fCode;
    } else {
      // Example: "/img/a.png" gives "a.png"; the top node uses the item code instead.
      int lPos = fSubUri.lastIndexOf('/');
      if (lPos >= 0) {
        return fSubUri.substring(lPos+1);
      } else {
        return fSubUri;  
      }
    }
  }
  
  @Override
  public final InputStream newInputStream(boolean pCache) throws Exception {
    xLoadElem();
    return fElem.newInputStream(pCache);
  }

  public final List listChildrenNames(List pNames, int pType) throws Exception {
    xLoadElem();
    // pNames is not forwarded; the content receives null.
    return fElem.listChildrenNames(null, pType);
  }
  
  @Override
  public final long getLastModif() throws Exception {
    xLoadElem();
    return fElem.getLastModif();
  }
  
  @Override
  public final long getLastModifWithChildren() throws Exception {
    xLoadElem();
    return fElem.getLastModifWithChildren();
  }
  
  @Override
  public final int getContentSize() throws Exception {
    xLoadElem();
    return fElem.getContentSize();
  }

  @Override
  public final int getContentStatus() throws Exception {
    xLoadElem();
    return fElem.getContentStatus();
  }

  public final IByteStream transform(HTransformParams pTransfoCxt) throws Exception {
    xLoadElem();
    return SrcFeatureTransform.transformContent(fElem, pTransfoCxt);
  }

  public void fillFields(IFieldsCollector pFieldsCollector) throws Exception {
    xLoadElem();
    // Alternate-URL fields are added first, then the content's own field provider, if it has one,
    // adds its fields.
    SrcFeatureAlternateUrl.fillFields(fElem, pFieldsCollector);
    IFieldsProviderAspect lFiller = (IFieldsProviderAspect) fElem.getAspect(IFieldsProviderAspect.TYPE);
    if (lFiller != null) {
      lFiller.fillFields(pFieldsCollector);
    } 
  }
  
}
