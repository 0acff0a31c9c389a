package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.regex.Pattern;

/**
 * Accepte les nœuds dont l'uri entière correspond à une expression régulière.
 */
public class SrcFilterNodeRegExpUri implements ISrcFilterNode {

  protected final Pattern fRegExp;

  /** Les dossiers sont acceptés quelle que soit leur uri, pour que le parcours les traverse. */
  protected final boolean fAcceptFolders;

  /** Sans expression régulière, tous les nœuds sont acceptés (sinon aucun). */
  protected final boolean fAcceptAllIfNoRegExp;

  public SrcFilterNodeRegExpUri(Pattern pRegExp, boolean pAcceptFolders) {
    this(pRegExp, pAcceptFolders, false);
  }

  public SrcFilterNodeRegExpUri(Pattern pRegExp, boolean pAcceptFolders, boolean pAcceptAllIfNoRegExp) {
    fRegExp = pRegExp;
    fAcceptFolders = pAcceptFolders;
    fAcceptAllIfNoRegExp = pAcceptAllIfNoRegExp;
  }

  public boolean isNodeAccepted(ISrcNode pNode) throws Exception {
    // With no pattern, fAcceptAllIfNoRegExp decides alone, before the folder test.
    if (fRegExp == null) return fAcceptAllIfNoRegExp;
    // 2 : dossier
    if (fAcceptFolders && pNode.getContentStatus() == 2) return true;
    // matches() requires the whole uri to match, not just a part of it.
    return fRegExp.matcher(pNode.getSrcUri()).matches();
  }
}
