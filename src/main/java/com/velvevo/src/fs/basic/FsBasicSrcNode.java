package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.fs.mini.FsMiniSrcNode;

import eu.velvevo.fw.mime.MimeMgr;

import java.io.File;

/**
 * Nœud d'un {@link FsBasicSystem} : fichier ou dossier du disque sous la racine du nœud, qui suit
 * les réglages de son système (casse, délai entre deux parcours du disque) et donne le type mime de
 * ses fichiers d'après leur extension.
 */
public class FsBasicSrcNode extends FsMiniSrcNode {

  /**
   * Passed on to every child by newNode, so the case check and scan delay hold across the whole
   * tree.
   */
  protected FsBasicSystem fSystem = null;

  /** Date du dernier parcours de l'arbre (getLastModifWithChildren), 0 si aucun. */
  protected long fScanTime = 0;

  /**
   * Only meaningful once fScanTime is non-zero.
   */
  protected long fScanLastModif = -1;

  /**
   * Racine : pRoot a l'uri "".
   */
  protected FsBasicSrcNode(FsBasicSystem pSystem, File pRoot) {
    super(pRoot.getPath());
    fSystem = pSystem;
    // The root takes its own path as base and the uri "".
    initNode("", pRoot);
  }

  protected FsBasicSrcNode(FsBasicSystem pSystem, File pParent, String pUri) {
    super(pParent, pUri);
    fSystem = pSystem;
  }

  public FsBasicSystem getSrcSystem() {
    return fSystem;
  }

  @Override
  protected boolean isCheckCase() {
    return fSystem.isCheckCase();
  }

  @Override
  protected FsMiniSrcNode newNode(File pParent, String pUri) {
    return new FsBasicSrcNode(fSystem, pParent, pUri);
  }

  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    // This node answers as its own node and server; other aspects fall to FsMiniSrcNode.
    if (pType == ISrcNode.TYPE || pType == ISrcServer.TYPE) return this;
    return super.getAspect(pType);
  }

  // -------------------------------------------
  // Implémentation ISrcNode
  // -------------------------------------------
  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {
    // Le contenu est le nœud lui-même, avec les réglages du système.
    return findNodeByUri(pUri);
  }

  // -------------------------------------------
  // Implémentation ISrcContent
  // -------------------------------------------
  /**
   * @return le type mime d'un fichier d'après son extension, null pour un dossier ou une extension
   * inconnue.
   */
  @Override
  public String getContentType() throws Exception {
    // Only the file name's extension decides the type; content is never read.
    return isFile() ? MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(getName()) : null;
  }

  /**
   * Le parcours du disque n'est refait qu'une fois écoulé le délai de scan du système.
   */
  @Override
  public long getLastModifWithChildren() throws Exception {
    long vElapse = fSystem.getElapseMsScanUpdates();
    // A delay of 0 or less disables caching: every call scans the disk.
    if (vElapse <= 0) return super.getLastModifWithChildren();
    long vNow = System.currentTimeMillis();
    // One lock per node keeps fScanTime and fScanLastModif consistent and prevents two callers
    // from scanning at once.
    synchronized (this) {
      // fScanTime 0 means never scanned. With a delay of 5000 and a scan at t=10000, calls before
      // t=15000 reuse fScanLastModif.
      if (fScanTime == 0 || vNow - fScanTime >= vElapse) {
        fScanLastModif = super.getLastModifWithChildren();
        fScanTime = vNow;
      }
      return fScanLastModif;
    }
  }
}
