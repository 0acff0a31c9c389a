/*
 * Exposes a blob as a read-only file node with no children, found only at its own uri. Each read
 * opens a new stream on the blob, so the content can be read many times; size and content type
 * come from the blob, and the modification date is unknown.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeReadOnlyBase;

import eu.velvevo.fw.stream.bytes.IBlob;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Nœud fichier, en lecture seule et sans enfant, dont le contenu est un blob (relisible).
 */
public class SrcNodeFromBlob extends SrcNodeReadOnlyBase {

  protected IBlob fBlob = null;

  public SrcNodeFromBlob(String pUri, IBlob pBlob) {
    fUri = pUri;
    fBlob = pBlob;
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  @Override
  public InputStream newInputStream(boolean pBuffered) throws Exception {
    // Le blob reste lisible après la fermeture du flux.
    InputStream vStream = fBlob.getInputStream(false);
    // Wraps only when buffering is asked and the stream is not already a BufferedInputStream, so a
    // buffered stream is never wrapped twice.
    return pBuffered && !(vStream instanceof BufferedInputStream) ? new BufferedInputStream(vStream) : vStream;
  }

  // 1 : fichier
  public int getContentStatus() throws Exception {
    return 1;
  }

  public int getContentSize() throws Exception {
    return fBlob.getLength();
  }

  @Override
  public String getContentType() throws Exception {
    return fBlob.getContentType();
  }

  /** Date inconnue : -1. */
  public long getLastModifWithChildren() throws Exception {
    return -1;
  }

  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
    // No children: null is returned and pList is left unfilled.
    return null;
  }

  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // Any other uri, a child's included, gives a new nonexistent node carrying the requested uri
    // rather than null.
    return fUri.equals(pUri) ? this : new SrcNodeNull(pUri);
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    return findNodeByUri(pUri);
  }

  public ISrcNode findNodeChild(String pChildName) throws Exception {
    // The child uri is fUri + "/" + name; with fUri "/a.bin" and "x" it is "/a.bin/x", always
    // nonexistent.
    return new SrcNodeNull(fUri + "/" + pChildName);
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
    return null;
  }
}
