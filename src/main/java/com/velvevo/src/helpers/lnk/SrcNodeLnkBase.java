/*
 * Builds a tree of link nodes joined by parent pointers, each caching a URI made from its parent's
 * URI, '/' and its name. A root has no parent, an empty name and an empty URI, so its child named
 * "a" gets "/a". Paths are resolved one segment at a time by findNodeLnk, with subclasses
 * supplying children through findChild and names through getOriginalSrcName. findNodeLnkByPath
 * turns identifiers, absolute paths and relative paths into a starting node and index for that
 * walk. setNodeLnkParent and overideSrcName rebuild the cached URI, and relocateAsRoot detaches a
 * clone.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.IFindContentByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.paths.IPathResolverAspect;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.util.ArrayList;
import java.util.List;

public abstract class SrcNodeLnkBase extends SrcNodeBase implements ISrcNodeLnk, IPathResolverAspect, IRelocateAsRootAspect, Cloneable {

	/**
	 * Null marks a root, which forces an empty name and URI.
	 */
	protected ISrcNodeLnk fParent = null;
	
	/**
	 * Sert à redéfinir le name enregistré dans le sous contenu.
	 */
	protected String fName = null;

	public SrcNodeLnkBase() {
	  // fParent is still null here, so xBuildUri only sets fUri to "" and does not call getSrcName
	  // on a half-built subclass.
	  xBuildUri();
	}

	@Override
	public Object getAspect(final ISrcAspectDef pAspectDef) throws Exception {
		if (pAspectDef == IPathResolverAspect.TYPE) return this;
		if (pAspectDef == IRelocateAsRootAspect.TYPE) return this;
		return super.getAspect(pAspectDef);
	}

	/**
	 * pPauseUri is the start index of the current segment. Each call handles one segment and
	 * recurses on the node it reaches with the index past the next '/'.
	 */
	@Override
	public ISrcNodeLnk findNodeLnk(final String pUri, final int pPauseUri) throws Exception {
		ISrcNodeLnk lReach = this;
		int lPos = pPauseUri;
		for (; lPos < pUri.length(); lPos++) {
			if (pUri.charAt(lPos) == '/') break;
		}
    final int lLngNomNode = lPos - pPauseUri;
    // An empty segment, as in "a//b" or a trailing '/', and a "." segment both stay on this node.
    if(lLngNomNode == 0 || lLngNomNode == 1 && pUri.charAt(pPauseUri) == '.');
		else if(lLngNomNode == 2 && pUri.charAt(pPauseUri) == '.' && pUri.charAt(pPauseUri+1) == '.') lReach = getNodeLnkParent();
		else lReach = findChild(pUri.substring(pPauseUri, lPos));
		// Skips the '/' that ended the segment. Example: "a/../b" from 0 reads "a" and continues
		// at 2 on child a, where ".." leads back here and 5 reads "b".
		lPos++;
		if (lReach != null && lPos < pUri.length()) {
			lReach = lReach.findNodeLnk(pUri, lPos);
		}
		// A null at any step becomes ISrcNodeLnk.NULL, so callers always get a node.
		return lReach != null ? lReach : ISrcNodeLnk.NULL; 
	}

	/**
	 * Renvoie le lnk enfant de name pChild
	 * @param pChild
	 * @return le lnk enfant de name pChild
	 * @throws Exception 
	 */
	protected abstract ISrcNodeLnk findChild(String pChild) throws Exception;

	/**
	 * Résout un chemin (uri absolue, chemin relatif ou identifiant) en lnk.
	 */
	protected ISrcNodeLnk findNodeLnkByPath(String pUriOuId, final boolean pUriRelativeOuchild) throws Exception {
		// A null path means this node and an empty one means the root.
		if (pUriOuId == null) return this;
		if (pUriOuId.length() == 0) pUriOuId = "/";
		else if (SrcFeaturePaths.isPathId(pUriOuId)) { // cas où l'identifiant de ce lnkNode est recherché (le chemin abstrait d'accès)
			// Recherche de l'aspect
			ISrcNodeLnk lAspectNode = this;
			IFindUriByIdAspect lFindUriParId = null;
			// Walks up from this node and uses the nearest IFindUriByIdAspect. The id becomes a
			// URI, which is then resolved like any other path.
			while (lAspectNode != null && lFindUriParId == null) {
				lFindUriParId = lAspectNode.getAspect(IFindUriByIdAspect.TYPE);
				lAspectNode = lAspectNode.getNodeLnkParent();
			}
			if (lFindUriParId == null) throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
			pUriOuId = lFindUriParId.findUriById(pUriOuId);
		}
		ISrcNodeLnk lReach = this;
		ISrcNodeLnk lLogicalParent;
		// Example: from "/a/b", the path "/a/c" fails the prefix test and climbs to "/a". It stops
		// there because "/a/c" has '/' right after "/a", then walks from index 3 to reach "c".
		if (pUriOuId.charAt(0) == '/') {
			lLogicalParent = lReach.getNodeLnkParent();
			// Climbs until the node's URI is a prefix of the absolute path ending on a segment
			// boundary. Resolution then continues just past that prefix, or from index 1 once the
			// root is reached.
			while (lLogicalParent != null && !(pUriOuId.startsWith(lReach.getSrcUri())
					&& (pUriOuId.length() == lReach.getSrcUri().length() || pUriOuId.charAt(lReach.getSrcUri().length()) == '/'))) {
				lReach = lLogicalParent;
				lLogicalParent = lReach.getNodeLnkParent();
			}
			if (lLogicalParent == null) lReach = lReach.findNodeLnk(pUriOuId, 1);
			else lReach = lReach.findNodeLnk(pUriOuId, lReach.getSrcUri().length() + 1);
		} else if (pUriRelativeOuchild) {
			// Relative mode resolves against the parent, so a bare name finds a sibling; this node
			// must have a parent here.
			lReach = getNodeLnkParent().findNodeLnk(pUriOuId, 0);
		} else {
			lReach = findNodeLnk(pUriOuId, 0);
		}
		return lReach;
	}

	// Implements ISrcNodeLnk

	@Override
	public ISrcNodeLnk getNodeLnkParent() {
		return fParent;
	}

	@Override
	public List<ISrcNode> listChildrenNodes(List<ISrcNode> pRetour) throws Exception {
		// Children come from the names at depth 0. Any name for which findChild returns null is
		// skipped, so the result can be shorter than the name list.
		final List<String> lChildrenNames = listChildrenNames(null, 0);
		if (lChildrenNames != null) {
			if (pRetour == null) pRetour = new ArrayList<ISrcNode>(lChildrenNames.size());
			for (int i = 0; i < lChildrenNames.size(); i++) {
				final ISrcNodeLnk lNodeLnk = findChild(lChildrenNames.get(i));
				if (lNodeLnk != null) pRetour.add(lNodeLnk);
			}
      return pRetour;
		}
		return null;
	}

  @Override
  public final String getSrcName () {
    // A root's name stays "" even after overideSrcName, which keeps its URI "".
    if(fParent == null) return "";
    return fName != null ? fName :  getOriginalSrcName();
  }
  
	/**
	 * The URI is rebuilt at once; returns this for chaining.
	 */
	public ISrcNodeLnk overideSrcName (final String pSrcName) {
    fName = pSrcName;
    xBuildUri();
    return this;
  }

  protected abstract String getOriginalSrcName ();
  
  @Override
	public ISrcNodeLnk setNodeLnkParent(final ISrcNodeLnk pParent) throws Exception {
		// The parent must be stored before xBuildUri runs, because the URI is read from it.
		fParent = pParent;
		xBuildUri();
		return this;
	}
	
	/**
	 * Example: parent URI "/a" and name "b" give "/a/b". Under a root, an empty name would give
	 * "/" and a name starting with '/' would give "//". Both are rejected with a
	 * NullPointerException after fUri has already been assigned.
	 */
	protected void xBuildUri() {
	  if(fParent != null) {
      final String lParentUri = fParent.getSrcUri();
      final String lName = getSrcName();
      final StringBuilder lBuilder = new StringBuilder(lParentUri.length() + 1 + lName.length());
      lBuilder.append(lParentUri);
      lBuilder.append('/');
      lBuilder.append(lName);
      fUri = lBuilder.toString();
    } else {
      fUri = "";
    }
	  if(fUri.startsWith("//")) throw new NullPointerException("fUri::::"+fUri);
	  if(fUri.equals("/")) throw new NullPointerException("fUri::::"+fUri);
	}

	@Override
	public ISrcNode findNodeByPath(final String pUriOuId, final boolean pUriRelativeOuchild) throws Exception {
		return findNodeLnkByPath(pUriOuId, pUriRelativeOuchild);
	}

	@Override
	public ISrcNode findNodeChild(final String pChild) throws Exception {
		return findChild(pChild);
	}

	@Override
	public ISrcNode findNodeByUri(final String pUri) throws Exception {
		assert pUri != null;
		// Only reached when assertions are off; a null URI then yields NULL instead of this node.
		if (pUri == null) return ISrcNode.NULL;
		// With the relative flag off, a relative path resolves from this node rather than its
		// parent.
		return findNodeByPath(pUri, false);
	}

	@Override
  public ISrcNode relocateAsRoot() throws Exception {
	  // The clone is detached from its parent, which gives it an empty name and URI.
	  ISrcNodeLnk lNodeLnk = (ISrcNodeLnk) clone();
	  lNodeLnk.setNodeLnkParent(null);
	  return lNodeLnk;
  }

	@Override
	public String toString() {
		return "<srcNodeLnk uri=\"" + getSrcUri() + "\"/>";
	}

	@Override
	public ISrcContent findContentByPath(final String pPathToContent, final boolean pRelativeOuChild) throws Exception {
		// Content lookups use the same link resolution, so they return link nodes.
		return findNodeLnkByPath(pPathToContent, pRelativeOuChild);
	}

	@Override
	public ISrcContent findContentByUri(final String pUri) throws Exception {
		assert pUri != null;
		if (pUri == null) return ISrcContent.NULL;
		return findContentByPath(pUri, false);
	}

}
