/*
 * Resolves a position inside a deep copy of a workspace item's DOM, given as an array of child
 * offsets from the document down, and reads, replaces, inserts or removes comment nodes there.
 * Offsets count only non-whitespace children: getChildNode walks down with them, and getOffset
 * with rebuildRelativePath turns a node back into them. The resolved node is cached in fThisNode,
 * which getComment and trackNode fill from the path. After an insert or a fallback during
 * tracking, the OriPath is rewritten so it keeps pointing at the current node.
 */
package eu.velvevo.wsp.service.comment;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.xml.DomHelper;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OriPathWrapper {
  protected OriPath fOripath;
  protected Node fThisNode;
  protected Document fThisDoc;

  /**
   * Example: children [whitespace, A, whitespace, B] give A for offset 0 and B for offset 1;
   * offset 2, or a parent with no non-whitespace child, gives null.
   */
  public static Node getChildNode(Node pParent, int pOffset) {
    Node vN = pParent.getFirstChild();
    while (vN != null && DomHelper.isWhiteSpaceNode(vN)) {
      vN = vN.getNextSibling();
    }
    if (vN == null) {
      return null;
    }
    while (pOffset-- > 0) {
      vN = vN.getNextSibling();
      while (vN != null && DomHelper.isWhiteSpaceNode(vN)) {
        vN = vN.getNextSibling();
      }
      if (vN == null) {
        return null;
      }
    }
    return vN;
  }

  /**
   * Inverse of getChildNode: B in that example has one non-whitespace previous sibling, so its
   * offset is 1.
   */
  public static int getOffset(Node pNode) {
    int vOffset = 0;
    pNode = pNode.getPreviousSibling();
    while (pNode != null) {
      if (!DomHelper.isWhiteSpaceNode(pNode)) {
        vOffset++;
      }
      pNode = pNode.getPreviousSibling();
    }
    return vOffset;
  }

  public OriPathWrapper(OriPath pOriPath, IHWorkspace pWorkspace) throws Exception {

    fOripath = pOriPath;
    if (pWorkspace == null) {
      throw new ScException("Unable to get Document : workspace unlocatable");
    }
    ISrcNode vRootWsp = pWorkspace.findNodeByUri("");
    Document vDoc = (Document) SrcFeatureCachedObjects.getDom(SrcFeatureIds.findNodeByRefUri(vRootWsp, fOripath.getRefUri()), true);
    // Edits go to this deep copy, not to the object that getDom returned.
    fThisDoc = (Document) vDoc.cloneNode(true);
  }

  public Comment updateComment(String pComment) throws Exception {
    Comment vNewNode = fThisDoc.createComment(pComment);
    // getComment resolves fThisNode first; the new comment then takes the old one's place, so the
    // stored path stays valid.
    getComment().getParentNode().insertBefore(vNewNode, fThisNode);
    fThisNode.getParentNode().removeChild(fThisNode);
    fThisNode = vNewNode;
    return vNewNode;
  }

  public Comment insertComment(String pComment, boolean pBefore) throws Exception {
    if (fThisNode == null) {
      // Without a perfect match, tracking stops at the deepest node the path reaches.
      trackNode(false);
    }
    Comment vNewNode = fThisDoc.createComment(pComment);
    if (pBefore) {
      fThisNode.getParentNode().insertBefore(vNewNode, fThisNode);
    } else {
      // Otherwise the comment becomes the first child of the tracked node; either way the sibling
      // offsets shift, so the path is rebuilt.
      fThisNode.insertBefore(vNewNode, fThisNode.getFirstChild());
    }
    fThisNode = vNewNode;
    fOripath.setRelativePath(rebuildRelativePath());
    return vNewNode;
  }

  public Comment removeComment() throws Exception {
    Comment vComment = getComment();
    vComment.getParentNode().removeChild(vComment);
    // The path is left unchanged, so the next lookup resolves it afresh and finds whatever now
    // sits at that offset.
    fThisNode = null;
    return vComment;
  }

  public Comment getComment() throws Exception {
    if (fThisNode == null) {
      Node vTargetNode = fThisDoc;
      for (int i = 0; i < fOripath.getRelativePath().length; i++) {
        vTargetNode = getChildNode(vTargetNode, fOripath.getRelativePath()[i]);
        if (vTargetNode == null) {
          throw new ScException("Unable to find a comment node with this oripath : " + this);
        }
      }
      fThisNode = vTargetNode;
    }
    if (fThisNode.getNodeType() == Node.COMMENT_NODE) {
      return (Comment) fThisNode;
    }
    throw new ScException("Unable to find a comment node with this oripath : " + this);
  }

  public Document getDocument() throws Exception {
    return fThisDoc;
  }

  protected Node trackNode(boolean pPerfectMatch) throws Exception {
    if (fThisNode == null) {
      Node vTargetNode = fThisDoc;
      int[] vPath = fOripath.getRelativePath();

      // With an empty path this loop never runs, so fThisNode stays null and null is returned.
      for (int i = 0; i < vPath.length; i++) {
        Node vChild = getChildNode(vTargetNode, vPath[i]);
        if (vChild != null) {
          vTargetNode = vChild;
          if (i == vPath.length - 1) {
            fThisNode = vTargetNode;
          }
        } else {
          // With pPerfectMatch the fallback is the last non-text child of the node where the walk
          // stopped; if that node has no children, it is the document element at the first step,
          // or the childless node itself or its nearest preceding non-text sibling deeper down.
          if (pPerfectMatch) {
            if (vTargetNode.hasChildNodes()) {
              fThisNode = getLastNonTextChild(vTargetNode.getLastChild());
              fOripath.setRelativePath(rebuildRelativePath());
            } else {
              if (i == 0) {
                fThisNode = fThisDoc.getDocumentElement();
              } else {
                fThisNode = getLastNonTextChild(vTargetNode);
              }
              fOripath.setRelativePath(rebuildRelativePath());
            }
          } else {
            fThisNode = vTargetNode;
            fOripath.setRelativePath(rebuildRelativePath());
          }
          return fThisNode;
        }
      }

    }
    return fThisNode;
  }

  /**
   * Walks back over text and CDATA siblings, and returns pFrom itself if every one of them is
   * text.
   */
  protected Node getLastNonTextChild(Node pFrom) {
    Node vCurr = pFrom;
    while (vCurr != null) {
      if (vCurr.getNodeType() != Node.TEXT_NODE && vCurr.getNodeType() != Node.CDATA_SECTION_NODE) {
        return vCurr;
      }
      vCurr = vCurr.getPreviousSibling();
    }
    return pFrom;
  }

  protected int[] rebuildRelativePath() {
    int vDeep = 0;
    Node vNode = fThisNode;
    while (vNode != fThisDoc) {
      vDeep++;
      vNode = vNode.getParentNode();
    }
    int[] vNewRelativePath = new int[vDeep];
    vNode = fThisNode;
    // Offsets fill from the end because the walk climbs from the node upward; the second
    // non-whitespace child of the first non-whitespace document child gives [0, 1].
    for (int i = vDeep - 1; i >= 0; i--) {
      vNewRelativePath[i] = getOffset(vNode);
      vNode = vNode.getParentNode();
    }
    return vNewRelativePath;
  }

  public Node getNode() throws Exception {
    return trackNode(true);
  }

}
