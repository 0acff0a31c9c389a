/*
 * A link node whose content comes from a back-end server, looked up by its URI, with each content,
 * stream and child-listing call handed to that looked-up content. The content is fetched in
 * refresh(), and setNodeLnkParent calls refresh, so a child made by findChild has its content once
 * it is attached. The content field starts out null, so the delegating methods need refresh to
 * have run first. Children are new front-end nodes on the same server, with the child name added
 * to the URI.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.refresh.SrcFeatureRefresh;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Un nœud lnk front-end qui délègue son contenu à un serveur back-end.
 */
public class SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect {

    protected ISrcServer fBackEnd = null;

    protected String fBackEndUri = null;

    protected ISrcContent fSrcContent = null;

    public SrcNodeLnkFrontEnd(ISrcServer pBackEnd, String pUriBackEnd) {
        fBackEnd = pBackEnd;
        // A null URI becomes the empty string, so findChild and getOriginalSrcName can work on it
        // as a string.
        fBackEndUri = pUriBackEnd == null ? "" : pUriBackEnd;
    }

    @Override
    public Object getAspect(ISrcAspectDef pDefinition) throws Exception {
        Object vResult = super.getAspect(pDefinition);
        if (vResult != null) return vResult;
        // Inherited aspects win over the refresh aspect, and bijection definitions stop here
        // rather than falling through to the content.
        if (pDefinition == IRefreshAspect.TYPE) return this;
        if (pDefinition.isBijection()) return null;
        return fSrcContent.getAspect(pDefinition);
    }

    @Override
    protected ISrcNodeLnk findChild(String pName) throws Exception {
        // For example, base "a/b" and name "c" give "a/b/c", and an empty base gives "/c". The
        // builder capacity is exactly the final length.
        return new SrcNodeLnkFrontEnd(fBackEnd, new StringBuilder(fBackEndUri.length() + 1 + pName.length())
                .append(fBackEndUri).append('/').append(pName).toString()).setNodeLnkParent(this);
    }

    @Override
    public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) throws Exception {
        super.setNodeLnkParent(pParent);
        // Refreshing after the parent is attached gives the node its content before it is
        // returned.
        SrcFeatureRefresh.refresh(this);
        return this;
    }

    @Override
    protected String getOriginalSrcName() {
        // Gives the last path segment, so "a/b/c" gives "c"; a URI with no slash is returned
        // whole.
        int vOffs = fBackEndUri.lastIndexOf('/');
        if (vOffs >= 0) return fBackEndUri.substring(vOffs + 1);
        else return fBackEndUri;
    }

    public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
        return fSrcContent.newInputStream(pEnsureBuffered);
    }

    public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
        return fSrcContent.newOutputStream(pEnsureBuffered);
    }

    public List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
        return fSrcContent.listChildrenNames(pListToAppend, pStatusChilds);
    }

    public long getLastModifWithChildren() throws Exception {
        return fSrcContent.getLastModifWithChildren();
    }

    public int getContentSize() throws Exception {
        return fSrcContent.getContentSize();
    }

    public int getContentStatus() throws Exception {
        return fSrcContent.getContentStatus();
    }

    public boolean createAsFile() throws Exception {
        return fSrcContent.createAsFile();
    }

    public boolean createAsFolder() throws Exception {
        return fSrcContent.createAsFolder();
    }

    public boolean removeSrc() throws Exception {
        return fSrcContent.removeSrc();
    }

    public boolean refresh() throws Exception {
        // The cached content is kept if its own refresh succeeds. Otherwise (no content yet, no
        // refresh aspect, or a refresh that returns false) the server is refreshed and the content
        // is looked up again.
        if (fSrcContent == null || !SrcFeatureRefresh.refresh(fSrcContent)) {
            SrcFeatureRefresh.refresh(fBackEnd);
            fSrcContent = fBackEnd.findContentByUri(fBackEndUri);
        }
        return true;
    }

}
