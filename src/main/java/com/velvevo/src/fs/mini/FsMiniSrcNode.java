/*
 * Navigates the file system as a tree of nodes, each a File paired with its slash-separated URI
 * and the root folder it was reached from. Child lookups place a File under this node and extend
 * the URI. URI lookups resolve against the root, so any node can reach any path under it.
 * relocateAsRoot starts a new tree rooted at this node's path, and contents use the case-checking
 * type when the check is on.
 */
package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.relocate.IRelocateAsRootAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FsMiniSrcNode extends FsMiniSrcContentCheckCase implements ISrcNode, IRelocateAsRootAspect {
  
  protected FsMiniSrcNode(String pPathName) {
    super(pPathName);
  }
  
  protected FsMiniSrcNode(File pParent, String pUri) {
    super(pParent, pUri);
  }

  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType==IRelocateAsRootAspect.TYPE) return this;
    return super.getAspect(pType);
  }

  protected File fFileRoot = null;

  /**
   * newNode sets only the bare child name as URI and no root, so each caller here chains initNode
   * right after to set both.
   */
  protected FsMiniSrcNode initNode(String pUri, File pFileRoot) {
    fUri = pUri;
    fFileRoot = pFileRoot;
    return this;
  }

  protected FsMiniSrcNode newNode(File pParent, String pUri) {
    return new FsMiniSrcNode(pParent, pUri);
  }

  protected FsMiniSrcContent newContent(File pParent, String pUri) {
    return isCheckCase()? new FsMiniSrcContentCheckCase(pParent, pUri): new FsMiniSrcContent(pParent, pUri);
  }
  
  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public ISrcNode findNodeChild(String pUriChild) throws Exception {
    // A node at /docs asked for report.txt becomes /docs/report.txt; the root node, whose URI is
    // empty, gives /report.txt.
    String vNewUri = fUri + "/" + pUriChild;
    return newNode(this, pUriChild).initNode(vNewUri, fFileRoot);
  }

  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // pUri is resolved against the root folder, not this node, and is stored unchanged as the new
    // node's URI.
    return newNode(fFileRoot,pUri).initNode(pUri,fFileRoot);
  }

  public String getSrcName() {
    return getName();
  }
  
  public String getSrcUri() {
    return fUri;
  }
  
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
    String vChildren[] = list();
    // list gives null for a plain file or unreadable folder, and that null is passed on; an empty
    // folder returns an immutable empty list without touching pList.
    if (vChildren == null)
      return null;
    int vLen = vChildren.length;
    if (vLen == 0)
      return Collections.emptyList();
    // A given pList receives the nodes and is itself returned.
    List<ISrcNode> vListNodes = (pList != null) ? pList : new ArrayList(vLen);
    StringBuilder vUriSubNode = new StringBuilder(fUri.length() + 65);
    vUriSubNode.append(fUri);
    vUriSubNode.append('/');
    int vLenSubNode = vUriSubNode.length();
    for (int vCptChild = 0; vCptChild < vLen; vCptChild++) {
      vUriSubNode.append(vChildren[vCptChild]);
      vListNodes.add(newNode(this, vChildren[vCptChild]).initNode(vUriSubNode.toString(), fFileRoot));
      // The prefix (URI plus slash) is built once; each child name is appended, used, then cut
      // back off for the next child.
      vUriSubNode.setLength(vLenSubNode);
    }
    return vListNodes;
  }
  
  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public ISrcContent findContentByUri(String pUri) throws Exception {
    return newContent(fFileRoot, pUri);
  }
  public ISrcNode relocateAsRoot() throws Exception {
    // A fresh File on this path serves as both parent and root, and the empty name and empty URI
    // put the new node at that root.
    File vFile = new File(getPath());
    return newNode(vFile,"").initNode("",vFile);
  }
}
