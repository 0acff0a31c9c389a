/*
 * Exposes one item's content, in a single-stream format, as a source element that also serves as
 * its own source server. Reads, size, URL format and transforms all go to the repository's content
 * access for the item id and content format given at construction. The size is cached after the
 * first lookup. The "facet" transform is routed to a signature module of the item type instead.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

public class HSourceItemMono extends HSourceElemFile implements IHSourceServer {

  public IHWorkspace     fWsp          = null;
  public HItemDefVers       fItem         = null;
  public String          fContentFormat = null;
  /**
   * A value of -1 means the size is not yet known. It is filled in by the constructor for resource
   * items, or else on the first hGetSize call.
   */
  protected int         fSize          = -1;

  
  public HSourceItemMono(HItemDefVers pItem, IHWorkspace pWsp, String pContentFormat) {
    fItem = pItem;
    fWsp = pWsp;
    fContentFormat = pContentFormat;
    if (pItem instanceof HItemDefVersRes) {
      fSize = ((HItemDefVersRes) pItem).fLength;
    }
  }

  @Override
  public final IHSourceElem hFindElemByUri(String pUri) throws Exception {
    // The element has no children, so only a null or empty URI resolves, and it resolves to this
    // object. Any other URI gives IHSourceElem.NULL.
    if (pUri == null || pUri.length() == 0) {
      return this;
    }
    return IHSourceElem.NULL;
  }

  @Override
  public final void hRefresh() throws Exception {
  }

  @Override
  public final InputStream hGetInputStream() throws Exception {
    return fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, null, null);
  }

  @Override
  public final int hGetSize() throws Exception {
    if (fSize < 0) {
      IHResourceDef vDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, null, null, null);
      // A missing resource definition caches 0, so the repository is not queried again.
      fSize = vDef != null ? vDef.hGetLength() : 0;
    }
    return fSize;
  }

  @Override
  public IHStream hTransform(HTransformParams pTransform) throws Exception {
    // For a facet, the module is looked up by the "facet" parameter and the item signature. Its
    // source is used only if it reports status 1; any other outcome returns null.
    if (pTransform.hGetTransformType().equals("facet")) {
      IHItemType vItemType = fWsp.hGetItemType(fItem.hGetIdSs());
      ISgnModule vModule = vItemType.hGetSgnModule(pTransform.hGetValueParam("facet"), fItem.hGetSignature());
      if (vModule != null && vModule instanceof IFacet) {
        IHSource vSrc = ((IFacet) vModule).getFacet(fItem, null, pTransform.hBuildQueryString());
        if (vSrc != null && vSrc.hGetStatus() == 1) {
          return new HVirtualStream(vSrc.hGetInputStream());
        }
      }
      return null;
    }
    // For any other transform type, the parameters are passed to the content access, which returns
    // the transformed stream.
    InputStream vInput = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, pTransform, null);
    return vInput != null ? new HVirtualStream(vInput) : null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception  {
    // With no children, the item's own modification date is the result.
    return fItem.fModifDt.getTime();
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, null, null, null);
  }
}
