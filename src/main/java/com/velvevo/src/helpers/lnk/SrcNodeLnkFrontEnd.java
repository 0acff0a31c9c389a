/*
 * Mirrors a back-end server as a tree of link nodes. Each node pairs the server with a back-end
 * URI. A child's back-end URI is the parent's plus '/' and the child's name. Attaching a node to a
 * parent refreshes it, which fetches fSrcContent from the server; content operations and unclaimed
 * aspects are then delegated to that content.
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
 * Link node that reads and writes through content fetched from a back-end server, looked up by
 * this node's back-end URI.
 */
public class SrcNodeLnkFrontEnd extends SrcNodeLnkBase implements IRefreshAspect{

	protected ISrcServer fBackEnd = null;
	
	protected String fBackEndUri = null;

	/**
	 * Stays null until a refresh succeeds, and the delegating methods read it without a check, so
	 * a node must be attached first.
	 */
	protected ISrcContent fSrcContent = null;
	
	public SrcNodeLnkFrontEnd(final ISrcServer pBackEnd, final String pBackEndUri) {
	  fBackEnd = pBackEnd;
	  // A null URI becomes "", so findChild and getOriginalSrcName can build and cut strings
	  // without null checks.
	  fBackEndUri = pBackEndUri != null ?  pBackEndUri : "";
	}

	@Override
	public Object getAspect(final ISrcAspectDef pAspectDef) throws Exception {
		// Link aspects win first, then refresh. Any aspect with isBijection true stops here with
		// null; the rest go to the back-end content.
		final Object lAspect = super.getAspect(pAspectDef);
		if(lAspect != null) return lAspect;
		if(pAspectDef == IRefreshAspect.TYPE) return this;
		if (pAspectDef.isBijection()) return null;
		return fSrcContent.getAspect(pAspectDef);
	}

	@Override
	protected ISrcNodeLnk findChild(final String pChild) throws Exception {
		final StringBuilder lBuilder = new StringBuilder(fBackEndUri.length() + 1 + pChild.length());
		// Example: back-end URI "docs" and child "x" give "docs/x". Attaching the child also
		// fetches its content.
		return new SrcNodeLnkFrontEnd(fBackEnd, lBuilder.append(fBackEndUri).append('/').append(pChild).toString()).setNodeLnkParent(this);
	}

	@Override
	public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) throws Exception {
		super.setNodeLnkParent(pParent);
		// Reattaching fetches the back-end content again for the back-end URI.
		SrcFeatureRefresh.refresh(this);
		return this;
	}

	@Override
  protected String getOriginalSrcName() {
		// Uses the text after the last '/', so "docs/x" gives "x". A URI without '/' is used
		// whole.
		final int lIndex = fBackEndUri.lastIndexOf('/');
		if (lIndex >= 0) return fBackEndUri.substring(lIndex + 1);
		return fBackEndUri;
  }

	@Override
	public InputStream newInputStream(final boolean pErrorIfNotExists) throws Exception {
		return fSrcContent.newInputStream(pErrorIfNotExists);
	}

	@Override
	public OutputStream newOutputStream(final boolean pErrorIfExists) throws Exception {
		return fSrcContent.newOutputStream(pErrorIfExists);
	}

	@Override
	public List listChildrenNames(final List pRetour, final int pDepth) throws Exception {
		return fSrcContent.listChildrenNames(pRetour, pDepth);
	}

	@Override
	public long getLastModifWithChildren() throws Exception {
		return fSrcContent.getLastModifWithChildren();
	}

	@Override
	public int getContentSize() throws Exception {
		return fSrcContent.getContentSize();
	}

	@Override
	public int getContentStatus() throws Exception {
		return fSrcContent.getContentStatus();
	}

	@Override
	public boolean createAsFile() throws Exception {
		return fSrcContent.createAsFile();
	}

	@Override
	public boolean createAsFolder() throws Exception {
		return fSrcContent.createAsFolder();
	}

	@Override
	public boolean removeSrc() throws Exception {
		return fSrcContent.removeSrc();
	}

	//Implement IRefreshAspect

	@Override
  public boolean refresh() throws Exception {
		// When the server returns null, this returns false and keeps the previous content.
		ISrcContent lsrcContent = SrcFeatureRefresh.refreshContentFromServer(fBackEnd, fBackEndUri, fSrcContent);
		if(lsrcContent == null) return false;
		fSrcContent = lsrcContent;
	  return true;
  }

}
