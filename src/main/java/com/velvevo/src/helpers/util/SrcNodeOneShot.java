package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcNodeReadOnlyBase;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Nœud fichier, en lecture seule et sans enfant, dont le contenu est un flux déjà ouvert : il ne
 * peut être lu qu'une fois.
 */
public class SrcNodeOneShot extends SrcNodeReadOnlyBase {

  protected InputStream fInputStream = null;

  /** Taille en octets, -1 si elle n'est pas connue. */
  protected int fSize = -1;

  /** Date de dernière modification, -1 si elle n'est pas connue. */
  protected long fLastModif = -1;

  protected String fContentType = null;

  public SrcNodeOneShot(InputStream pInputStream) {
    // The node has an empty uri, an unknown size and date (-1), and no content type.
    this("", pInputStream, -1, -1L, null);
  }

  public SrcNodeOneShot(InputStream pInputStream, int pSize, long pLastModif, String pContentType) {
    this("", pInputStream, pSize, pLastModif, pContentType);
  }

  public SrcNodeOneShot(String pUri, InputStream pInputStream, int pSize, long pLastModif, String pContentType) {
    fUri = pUri;
    fInputStream = pInputStream;
    fSize = pSize;
    fLastModif = pLastModif;
    fContentType = pContentType;
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  /**
   * Rend le flux au premier appel.
   * 
   * @throws Exception si le flux a déjà été rendu.
   */
  @Override
  public synchronized InputStream newInputStream(boolean pBuffered) throws Exception {
    // The stream is read and cleared under the lock, so two concurrent callers can never both
    // receive it; the second call throws.
    InputStream vStream = fInputStream;
    if (vStream == null) throw new Exception("Le flux du contenu '" + fUri + "' a déjà été lu.");
    // The stream is cleared before wrapping, so even a buffered wrapper counts as the single read.
    fInputStream = null;
    return pBuffered && !(vStream instanceof BufferedInputStream) ? new BufferedInputStream(vStream) : vStream;
  }

  // 1 : fichier
  public int getContentStatus() throws Exception {
    return 1;
  }

  public int getContentSize() throws Exception {
    // This can be -1 when the size was not given to the constructor.
    return fSize;
  }

  @Override
  public String getContentType() throws Exception {
    return fContentType;
  }

  public long getLastModifWithChildren() throws Exception {
    // The node has no children, so the given date is returned both with and without children.
    return fLastModif;
  }

  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
    return null;
  }

  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  public ISrcNode findNodeByUri(String pUri) throws Exception {
    // Only the node's own uri resolves to it; any other uri gives an inexistent node.
    return fUri.equals(pUri) ? this : new SrcNodeNull(pUri);
  }

  public ISrcContent findContentByUri(String pUri) throws Exception {
    return findNodeByUri(pUri);
  }

  public ISrcNode findNodeChild(String pChildName) throws Exception {
    return new SrcNodeNull(fUri + "/" + pChildName);
  }

  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception {
    return null;
  }
}
