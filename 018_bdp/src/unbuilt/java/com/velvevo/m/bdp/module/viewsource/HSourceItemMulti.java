/*
 * Presents one item's content in a given format as a folder tree of resource URIs, where a URI
 * ending in '/' is a folder and any other is a file. The outer object is the root, found by the
 * empty URI, and also the source server; hFindElemByUri wraps each resolved resource definition in
 * a file or folder element. Those nested elements hold a reference to the root and use its
 * workspace, item and format, adding their own resource URI to every content access call.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.m.bdp.item.HItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemcontent.IHResourceDef;
import com.velvevo.s.co.source.HSourceElemFile;
import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.HVirtualStream;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HSourceItemMulti
extends HSourceElemFolder
implements IHSourceServer {

    protected IHWorkspace fWsp = null;
    protected HItemDefVers fItem = null;
    protected String fContentFormat = null;
    
    public HSourceItemMulti(HItemDefVers pItem, IHWorkspace pWsp, String pContentFormat) {
        fWsp = pWsp;
        fItem = pItem;
        fContentFormat = pContentFormat;
    }

    public static class XSourceItemFile
    extends HSourceElemFile {
        /**
         * Definition of the resource this element stands for; its URI goes into each read, and its
         * length and modification date are returned directly.
         */
        IHResourceDef fResDef;
        private final HSourceItemMulti fOwner;

        public XSourceItemFile(HSourceItemMulti pOwner, IHResourceDef pResDef) {
            this.fOwner = pOwner;
            fResDef = null;
            fResDef = pResDef;
        }

        @Override
        public final InputStream hGetInputStream() throws Exception {
            return fOwner.fWsp.hGetRepository().hGetContentAccess().hReadStream(fOwner.fItem.fId, fOwner.fContentFormat, fResDef.hGetUriRes(), null, null);
        }

        @Override
        public final int hGetSize() throws Exception {
            return fResDef.hGetLength();
        }
        
        @Override
        public final IHStream hTransform(HTransformParams pTransform) throws Exception {
            InputStream vInput = fOwner.fWsp.hGetRepository().hGetContentAccess().hReadStream(fOwner.fItem.fId, fOwner.fContentFormat, fResDef.hGetUriRes(), pTransform, null);
            return (vInput != null)?new HVirtualStream(vInput):null;
        }
        
        @Override
        public final long hGetLastModifWithChilds() throws Exception {
            return fResDef.hGetLastModif().getTime();
        }

        @Override
        public String hGetUrlFileFormat() throws Exception {
            return fOwner.fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fOwner.fItem.fId, fOwner.fContentFormat, fResDef.hGetUriRes(), null, null);
        }

    }
    
    public static class XSourceItemFolder
    extends HSourceElemFolder {
        IHResourceDef fResDef;
        private final HSourceItemMulti fOwner;

        public XSourceItemFolder(HSourceItemMulti pOwner, IHResourceDef pResDef) {
            this.fOwner = pOwner;
            fResDef = null;
            fResDef = pResDef;
        }
        
        @Override
        public final List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
            // Collects the full child URIs under this folder's URI, which the loop below reduces
            // to names.
            List vResult = new ArrayList();
            String vUriParent = fResDef.hGetUriRes();
            fOwner.fWsp.hGetRepository().hGetContentAccess().hListUriRes(vResult, fOwner.fItem.fId, fOwner.fContentFormat, vUriParent, true, null);
            // Filters vResult in place: a kept entry is overwritten by its short name and i
            // advances, while a rejected one is removed and i stays, so the next entry moves into
            // slot i. pStatusChilds 0 keeps both kinds.
            for(int i = 0; i < vResult.size(); ) {
                String vUri = (String)vResult.get(i);
                // 2 = folder (trailing slash), 1 = file
                int vStatus = (vUri.charAt(vUri.length() - 1) == '/')?2:1;
                // Names are relative to this folder's URI, which must prefix each listed URI; e.g.
                // with parent "/img/", "/img/logo.png" gives "logo.png" and "/img/sub/" gives
                // "sub" with its trailing slash dropped.
                String vName = (vStatus == 1)?vUri.substring(vUriParent.length()):vUri.substring(vUriParent.length(), vUri.length() - 1);
                if((pStatusChilds == 0) || (pStatusChilds == vStatus)) {
                    if((pFilter == null) || (pFilter.hIsAccepted(this, vName))) {
                        vResult.set(i++, vName);
                        continue;
                    }
                }
                vResult.remove(i);
            }
            return vResult;
        }
        
        @Override
        public final IHStream hTransform(HTransformParams pTransform) throws Exception {
            InputStream vInput = fOwner.fWsp.hGetRepository().hGetContentAccess().hReadStream(fOwner.fItem.fId, fOwner.fContentFormat, fResDef.hGetUriRes(), pTransform, null);
            return (vInput != null)?new HVirtualStream(vInput):null;
        }
        
        @Override
        public String hGetUrlFileFormat() throws Exception {
            return fOwner.fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fOwner.fItem.fId, fOwner.fContentFormat, fResDef.hGetUriRes(), null, null);
        }

    }
    
    @Override
    public IHSourceElem hFindElemByUri(String pUri) throws Exception {
        if((pUri == null) || (pUri.length() == 0)) return this;
        else {
            IHResourceDef vResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUri, null, null);
            // A miss is retried with the trailing slash toggled, so "img" can find the folder
            // "img/" and "img/" can find the file "img".
            if(vResDef == null) {
                // On regarde pour la même ressource inversé slash / sans slash
                if(pUri.endsWith("/")) {
                    vResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUri.substring(0, pUri.length() - 1), null, null);
                } else {
                    vResDef = fWsp.hGetRepository().hGetContentAccess().hGetResourceDef(fItem.fId, fContentFormat, pUri.concat("/"), null, null);
                }
            }
            if(vResDef == null) return IHSourceElem.NULL;
            // The kind comes from the URI stored in the found definition, not from pUri, so a
            // toggled retry still yields the right element type. A new wrapper is built on every
            // call.
            if(vResDef.hGetUriRes().endsWith("/")) return new XSourceItemFolder(this, vResDef);
            else return new XSourceItemFile(this, vResDef);
        }
    }

    @Override
    public final void hRefresh() throws Exception {
    }

    @Override
    public List hGetNameChilds(int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
        List vResult = new ArrayList();
        // The root lists from "/"; each name drops that leading slash and any trailing one, e.g.
        // "/doc/" becomes "doc" with status 2 and "/a.txt" becomes "a.txt" with status 1.
        String vUriParent = "/";
        fWsp.hGetRepository().hGetContentAccess().hListUriRes(vResult, fItem.fId, fContentFormat, vUriParent, true, null);
        for(int i = 0; i < vResult.size(); ) {
            String vUri = (String)vResult.get(i);
            // 2 = folder (trailing slash), 1 = file
            int vStatus = (vUri.charAt(vUri.length() - 1) == '/')?2:1;
            String vName = (vStatus == 1)?vUri.substring(1):vUri.substring(1, vUri.length() - 1);
            if((pStatusChilds == 0) || (pStatusChilds == vStatus)) {
                if((pFilter == null) || (pFilter.hIsAccepted(this, vName))) {
                    vResult.set(i++, vName);
                    continue;
                }
            }
            vResult.remove(i);
        }
        return vResult;
    }

    @Override
    public IHStream hTransform(HTransformParams pTransform) throws Exception {
        // Passes no resource URI, like the root's other reads, instead of the URI of one nested
        // resource.
        InputStream vInput = fWsp.hGetRepository().hGetContentAccess().hReadStream(fItem.fId, fContentFormat, null, pTransform, null);
        return (vInput != null)?new HVirtualStream(vInput):null;
    }
    
    @Override
    public long hGetLastModifWithChilds() throws Exception {
        // Uses the item's own modification date and reads no resource dates, whereas
        // XSourceItemFile returns the date of its resource.
        return fItem.fModifDt.getTime();
    }

    @Override
    public String hGetUrlFileFormat() throws Exception {
        return fWsp.hGetRepository().hGetContentAccess().hGetUrlFileFormat(fItem.fId, fContentFormat, null, null, null);
    }

}
