/*
 * Presents a single-file item as both a source server and its only content, so findContentByUri
 * returns itself only for the empty uri. Reads, size lookups and transforms go through the
 * workspace's content access with no resource uri. getAspect returns the object itself for the
 * transform, server and DOM cache aspects, and it delegates the file-path and fields aspects. The
 * size starts from the item's known length when the item carries one and is otherwise looked up
 * once.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.transform.ITransformAspect;
import com.velvevo.src.helpers.base.SrcContentFileBase;

import eu.velvevo.fw.stream.bytes.IByteStream;

import java.io.InputStream;

/**
 * Source d'un item mono-fichier.
 */
public class HSourceItemMono extends SrcContentFileBase implements ITransformAspect, ISrcServer, ICachedObjectAspect {
  public IHWorkspace fWsp = null;
  /** L'item source */
  public HItemDefVers fItem = null;
  /**
   * A negative value means the size is unknown until getContentSize resolves it.
   */
  protected int fSize = -1;

  public HSourceItemMono(HItemDefVers pItem, IHWorkspace pWsp) {
    super();
    fItem = pItem;
    fWsp = pWsp;
    // Only resource item definitions carry a length, so other items leave the size to be looked
    // up.
    if(pItem instanceof HItemDefVersRes){
      fSize = ((HItemDefVersRes)pItem).fLength;
    }
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
    if(pDefinition == ITransformAspect.TYPE){
      return this;
    } else if (pDefinition == ISrcServer.TYPE) {
      return this;
    } else if(pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE){
      // The file-path aspect is the workspace's URL file format for the item.
      return fWsp.hGetContentAccess().hGetUrlFileFormat(fItem, null, null, null);
    } else if(pDefinition == SrcFeatureCachedObjects.DOM_ASPECT_TYPE){
      return this;
    } else if(pDefinition == IFieldsProviderAspect.TYPE){
      // The fields aspect comes from the item's own source node.
      return fItem.getSrcNode().getAspect(IFieldsProviderAspect.TYPE);
    }
    return super.getAspect(pDefinition);
  }
  

  public final ISrcContent findContentByUri(String pUri) throws Exception {
    assert pUri != null;
    if(pUri != null && pUri.length()==0){
      return this;
    }
    return ISrcContent.NULL;
  }

  /**
   * Constitution d'un flux en entrée.
   */
  final public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fWsp.hGetContentAccess().hReadStream(fItem, null, null, null);
  }

  /** Le nombre d'octets qui constitue l'objet. */
  final public int getContentSize() throws Exception {
    if(fSize < 0) {
      IHResourceDef vDef = fWsp.hGetContentAccess().hGetResourceDef(fItem, null, null, null);
      // A missing resource definition gives 0, which is cached like any other size, so the lookup
      // is not repeated.
      fSize = vDef != null?vDef.hGetLength():0;
    }
    return fSize;
  }

  public IByteStream transform(HTransformParams pTransform) throws Exception {
    return HSourceItem.wTransform(pTransform, fItem, null);
  }

  public Object getCachedObject(ISrcAspectDef<ICachedObjectAspect> pCacheDef, boolean pCheckUpdates) throws Exception {
    // The DOM comes from the workspace node with the item's uri, not from this object, and
    // pCheckUpdates is ignored in favour of false.
    return SrcFeatureCachedObjects.getDom(fWsp.findNodeByUri(fItem.getUri()), false);
  }

  @Override
  public long getLastModifWithChildren() throws Exception {
    // The item's modification date serves as the last-modification time, since there are no
    // children.
    return fItem.fModifDt.getTime();
  }
}
