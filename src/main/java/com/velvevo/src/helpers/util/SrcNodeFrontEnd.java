/*
 * A node whose content comes from a back-end server, looked up by its URI. The lookup is cached,
 * and content, stream, size and date calls go to the cached result. The constructor does the
 * lookup at once, and refresh either refreshes the cached content in place or refreshes the server
 * and looks it up again. getAspect tries, in order, the base class, itself as the refresh aspect,
 * the cached content, and finally the server. Children and URI lookups make new nodes on the same
 * server rather than reusing this one.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @see ISrcNode
 */
public class SrcNodeFrontEnd extends SrcNodeBase implements ISrcNode, IRefreshAspect {

    protected ISrcServer fBackEndServer = null;

    /**
     * The cached content: set by the constructor, replaced by refresh, and read by every content
     * method.
     */
    protected ISrcContent fCachedSrcContent = null;

    public SrcNodeFrontEnd(ISrcServer pBackEndServer, String pUri) throws Exception {
        fBackEndServer = pBackEndServer;
        fUri = pUri;
        fCachedSrcContent = fBackEndServer.findContentByUri(fUri);
    }

    @Override
    public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
        Object vResult = super.getAspect(pDefinition);
        if (vResult != null) return vResult;
        if (pDefinition == IRefreshAspect.TYPE) return this;
        if (pDefinition.isBijection()) return null;
        vResult = fCachedSrcContent.getAspect(pDefinition);
        if (vResult != null) return vResult;
        // Aspects that read content, properties or meta stay tied to this node's own content. Only
        // other aspects fall back to the server.
        if (pDefinition.canReadContent() || pDefinition.canReadProperties() || pDefinition.canReadMeta()) return null;
        return fBackEndServer.getAspect(pDefinition);
    }

    public ISrcContent findContentByUri(String pUri) throws Exception {
        return fBackEndServer.findContentByUri(pUri);
    }

    public ISrcNode findNodeChild(String pChildName) throws Exception {
        // For example, URI "docs" and child "a" give "docs/a".
        return new SrcNodeFrontEnd(fBackEndServer, fUri + "/" + pChildName);
    }

    public ISrcNode findNodeByUri(String pUri) throws Exception {
        return new SrcNodeFrontEnd(fBackEndServer, pUri);
    }

    public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
        // A null listing gives null. An empty listing gives an immutable empty list, and
        // pListToAppend is not returned in that case.
        List<String> vListContent = fCachedSrcContent.listChildrenNames(null, 0);
        if (vListContent == null) return null;
        if (vListContent.size() == 0) return Collections.emptyList();
        if (pListToAppend == null) pListToAppend = new ArrayList(vListContent.size());
        // One builder is reused for every name. It keeps the "uri/" prefix and is cut back to it
        // after each name, so "docs" with "x" and "y" gives "docs/x" and then "docs/y".
        StringBuilder vSb = new StringBuilder(fUri.length() + 128);
        vSb.append(fUri);
        vSb.append('/');
        int vOffsetStartName = vSb.length();
        for (String vName : vListContent) {
            vSb.append(vName);
            pListToAppend.add(findNodeByUri(vSb.toString()));
            vSb.setLength(vOffsetStartName);
        }
        return pListToAppend;
    }

    public boolean refresh() throws Exception {
        IRefreshAspect vCachedRefresh = fCachedSrcContent != null ? fCachedSrcContent.getAspect(IRefreshAspect.TYPE) : null;
        // A missing cache, a cache with no refresh aspect, or a refresh that returns false all
        // make the server refresh and the content be looked up again by URI.
        if (vCachedRefresh == null || !vCachedRefresh.refresh()) {
            SrcFeatureRefresh.refresh(fBackEndServer);
            fCachedSrcContent = fBackEndServer.findContentByUri(fUri);
        }
        // Returns true on every path, whichever branch ran.
        return true;
    }

    public boolean createAsFile() throws Exception {
        return fCachedSrcContent.createAsFile();
    }

    public boolean createAsFolder() throws Exception {
        return fCachedSrcContent.createAsFolder();
    }

    public int getContentSize() throws Exception {
        return fCachedSrcContent.getContentSize();
    }

    public int getContentStatus() throws Exception {
        return fCachedSrcContent.getContentStatus();
    }

    @Override
    public String getContentType() throws Exception {
        return fCachedSrcContent.getContentType();
    }

    @Override
    public long getLastModif() throws Exception {
        return fCachedSrcContent.getLastModif();
    }

    public long getLastModifWithChildren() throws Exception {
        return fCachedSrcContent.getLastModifWithChildren();
    }

    public List<String> listChildrenNames(List pListToAppend, int pStatusChildren) throws Exception {
        return fCachedSrcContent.listChildrenNames(pListToAppend, pStatusChildren);
    }

    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
        return fCachedSrcContent.newInputStream(pEnsureBuffered);
    }

    public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
        return fCachedSrcContent.newOutputStream(pEnsureBuffered);
    }

    public boolean removeSrc() throws Exception {
        return fCachedSrcContent.removeSrc();
    }

}
