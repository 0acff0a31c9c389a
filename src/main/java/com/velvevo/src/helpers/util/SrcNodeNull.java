/*
 * Stands for a missing node at an uri: status -1, size 0, date -1, no streams and no children, and
 * creation and removal are refused by returning false. Each lookup from it returns a new
 * SrcNodeNull at the requested uri, never null.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Nœud inexistant (statut -1) à une uri donnée : il n'a ni contenu ni enfants, ne peut être ni créé
 * ni écrit, et tout nœud atteint à partir de lui est aussi inexistant.
 */
public class SrcNodeNull extends SrcNodeBase {

  public SrcNodeNull(String pUri) {
    fUri = pUri;
  }

  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // The uri is kept as given, not resolved against fUri.
    return new SrcNodeNull(pUri);
  }

  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // With fUri "/a" and child "b" the result is a nonexistent node at "/a/b".
    return new SrcNodeNull(fUri + "/" + pChildName);
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    return new SrcNodeNull(pUri);
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
    // Null rather than a list; pList is not filled.
    return null;
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  // -1 : introuvable
  public int getContentStatus() throws Exception {
    // SrcContentRestrictRights and SrcNodeFrontEndRestrictRights test this -1 to also require the
    // create-file right before writing.
    return -1;
  }

  public int getContentSize() throws Exception {
    return 0;
  }

  public long getLastModifWithChildren() throws Exception {
    return -1;
  }

  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
    return null;
  }

  public InputStream newInputStream(boolean pBuffered) throws Exception {
    return null;
  }

  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    // No stream can be opened: the caller gets null, not an exception.
    return null;
  }

  public boolean createAsFile() throws Exception {
    return false;
  }

  public boolean createAsFolder() throws Exception {
    return false;
  }

  public boolean removeSrc() throws Exception {
    return false;
  }
}
