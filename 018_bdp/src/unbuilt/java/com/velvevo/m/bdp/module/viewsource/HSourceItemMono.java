/*
 * Exposes one item's content, read in a given content format, as a single-file source that is also
 * its own server: the empty or null URI resolves to itself and any other URI to IHSourceElem.NULL.
 * Reads, size, transforms and the URL format all go to the workspace repository's content access
 * with the item id and format, passing no resource URI.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.HItemDefVersRes;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

public class HSourceItemMono
extends HSourceElemFile
implements IHSourceServer {
    
    public IHWorkspace fWsp = null;
    public HItemDefVers fItem = null;
    public String fContentFormat = null;
    
    public HSourceItemMono(HItemDefVers pItem, IHWorkspace pWsp, String pContentFormat) {
        fItem = pItem;
        fWsp = pWsp;
        fContentFormat = pContentFormat;
        // Resource items carry their length, which presets fSize; the initializer at the field's
        // declaration runs before this body, so it does not reset the value to -1.
        if(pItem instanceof HItemDefVersRes) fSize = ((HItemDefVersRes)pItem).fLength;
    }
    
    @Override
    public final IHSourceElem hFindElemByUri(String pUri) throws Exception {
        if((pUri == null) || (pUri.length() == 0)) return this;
        else return IHSourceElem.NULL;
    }
    
    protected int fSize = -1;
    
    @Override
    public final void hRefresh() throws Exception {
    }

    @Override
    public final InputStream hGetInputStream() throws Exception {
        return fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, null, null);
    }

    @Override
    public final int hGetSize() throws Exception {
        // A negative fSize means unknown: the length is fetched once and cached, a missing
        // resource definition is cached as 0, and hRefresh leaves the cached value as it is.
        if(fSize < 0) {
            IHResourceDef vDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, null, null, null);
            fSize= (vDef != null)?vDef.hGetLength():0;
        }
        return fSize;
    }
    
    @Override
    public IHStream hTransform(HTransformParams pTransform) throws Exception {
        InputStream vInput = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, pTransform, null);
        return (vInput != null)?new HVirtualStream(vInput):null;
    }
    
    @Override
    public long hGetLastModifWithChilds() throws Exception {
        return fItem.fModifDt.getTime();
    }

    @Override
    public String hGetUrlFileFormat() throws Exception {
        return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, null, null, null);
    }

}
