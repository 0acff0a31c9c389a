package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Copie et déplacement de nœuds (un fichier, ou un dossier avec ses descendants) d'un arbre à un
 * autre ou dans le même arbre. Le nœud cible fait lui-même l'opération s'il fournit
 * {@link ICopyMoveAspect} ; sinon les contenus sont recopiés, et la source supprimée pour un
 * déplacement.
 * <br>Quand la cible existe déjà, un {@link IIfTargetExistBehavior} décide de la suite, pour le
 * nœud et pour chacun de ses descendants.
 */
public class SrcFeatureCopyMove {

  /**
   * Suite à donner quand la cible existe.
   */
  public static enum TargetExistAction {
    /** La source n'est pas copiée (ni supprimée pour un déplacement). */
    skip,
    /** La source est copiée sur une autre cible, donnée par getNewTarget. */
    changeTarget,
    /** La cible est supprimée puis la source copiée. */
    replace,
    /** Un fichier est écrasé ; les enfants d'un dossier sont copiés dans le dossier existant. */
    merge
  }

  /**
   * Décide de la suite quand la cible d'une copie ou d'un déplacement existe.
   */
  public static interface IIfTargetExistBehavior {

    /**
     * @param pTargetStatus statut de la cible (1 fichier, 2 dossier).
     * @throws Exception pour faire échouer l'opération.
     */
    public TargetExistAction onTargetExist(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception;

    /**
     * @return la cible à utiliser à la place de pTarget quand onTargetExist répond changeTarget ; par
     * défaut le premier frère libre de la forme nom_N.ext.
     */
    public default ISrcNode getNewTarget(ISrcNode pFrom, ISrcNode pTarget, int pTargetStatus) throws Exception {
      // Builds siblings of the target named name_N.ext with N = 1, 2, ... Example: "/a/doc.txt"
      // gives "/a/doc_1.txt", then "/a/doc_2.txt".
      String vUri = pTarget.getSrcUri();
      String vName = pTarget.getSrcName();
      int vPoint = vName.lastIndexOf('.');
      // With no dot, or only a leading dot, the whole name is the stem. "README" gives "README_1"
      // and ".profile" gives ".profile_1".
      if (vPoint <= 0) vPoint = vName.length();
      String vPrefix = vUri.substring(0, vUri.length() - vName.length() + vPoint) + '_';
      String vSuffix = vName.substring(vPoint);
      ISrcNode vNew;
      int vCount = 0;
      // This loop has no upper bound. It stops at the first uri whose status is -1, while
      // xResolveTarget also accepts status 0 as free.
      do {
        vCount++;
        vNew = pTarget.findNodeByUri(vPrefix + vCount + vSuffix);
      } while (vNew.getContentStatus() != -1);
      return vNew;
    }
  }

  /** La cible est remplacée. */
  public static final IIfTargetExistBehavior ITEB_REPLACE = (pFrom, pTarget, pTargetStatus) -> TargetExistAction.replace;

  /** Les dossiers sont fusionnés, les fichiers écrasés. */
  public static final IIfTargetExistBehavior ITEB_MERGE = (pFrom, pTarget, pTargetStatus) -> TargetExistAction.merge;

  /** Les dossiers sont fusionnés ; un fichier cible au moins aussi récent que la source est gardé. */
  public static final IIfTargetExistBehavior ITEB_MERGE_KEEPMOSTRECENT = (pFrom, pTarget, pTargetStatus) -> (pTargetStatus == 1
      && pFrom.getContentStatus() == 1 && pTarget.getLastModif() >= pFrom.getLastModif()) ? TargetExistAction.skip : TargetExistAction.merge;

  /** La copie échoue si la cible existe. */
  public static final IIfTargetExistBehavior ITEB_FAIL_COPY = (pFrom, pTarget, pTargetStatus) -> {
    throw new IOException("Copy of '" + pFrom.getSrcUri() + "' failed: target '" + pTarget.getSrcUri() + "' already exists.");
  };

  /** Le déplacement échoue si la cible existe. */
  public static final IIfTargetExistBehavior ITEB_FAIL_MOVE = (pFrom, pTarget, pTargetStatus) -> {
    throw new IOException("Move of '" + pFrom.getSrcUri() + "' failed: target '" + pTarget.getSrcUri() + "' already exists.");
  };

  /** Le déplacement est abandonné sans erreur si la cible existe : la source reste en place. */
  public static final IIfTargetExistBehavior ITEB_CANCEL_MOVE = (pFrom, pTarget, pTargetStatus) -> TargetExistAction.skip;

  /**
   * Copie en fusionnant avec une cible existante ({@link #ITEB_MERGE}).
   */
  public static void copy(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    // Each descendant gets the same behaviour, so merge applies at every level.
    copy(pFrom, pTo, ITEB_MERGE);
  }

  /**
   * @param pOptions options transmises aux nœuds qui font eux-mêmes la copie.
   */
  public static void copy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ISrcNode vTo = xResolveTarget(pFrom, pTo, pIfTargetExist);
    if (vTo == null) return;
    ICopyMoveAspect vAspect = vTo.getAspect(ICopyMoveAspect.TYPE);
    // When the target does the copy itself, the generic copy and the per-child behaviour are not
    // applied here.
    if (vAspect != null) vAspect.copyFrom(pFrom);
    else xCopyContent(pFrom, vTo, pIfTargetExist, pOptions);
  }

  /**
   * Déplace en fusionnant avec une cible existante ({@link #ITEB_MERGE}).
   */
  public static void move(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    move(pFrom, pTo, ITEB_MERGE);
  }

  public static void move(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ISrcNode vTo = xResolveTarget(pFrom, pTo, pIfTargetExist);
    if (vTo == null) return;
    ICopyMoveAspect vAspect = vTo.getAspect(ICopyMoveAspect.TYPE);
    if (vAspect != null) {
      // A folder without the aspect is moved child by child, so each child can be moved by its own
      // target's aspect or skipped.
      vAspect.moveFrom(pFrom);
    } else if (pFrom.getContentStatus() == 2) {
      xMoveFolder(pFrom, vTo, pIfTargetExist, pOptions);
    } else {
      xCopyContent(pFrom, vTo, pIfTargetExist, pOptions);
      // The source is removed only after the copy returns. A failing copy throws first and leaves
      // the source in place.
      pFrom.removeSrc();
    }
  }

  /**
   * Copie générique (sans demander au nœud cible de la faire) : pour les implémentations de
   * {@link ICopyMoveAspect}.
   */
  public static void defaultCopy(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    defaultCopy(pFrom, pTo, ITEB_MERGE);
  }

  public static void defaultCopy(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ISrcNode vTo = xResolveTarget(pFrom, pTo, pIfTargetExist);
    // Only this top node bypasses ICopyMoveAspect. Children go through copy(), so their targets
    // can still take over.
    if (vTo != null) xCopyContent(pFrom, vTo, pIfTargetExist, pOptions);
  }

  /**
   * Déplacement générique : copie puis suppression de la source.
   */
  public static void defaultMove(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    defaultMove(pFrom, pTo, ITEB_MERGE);
  }

  public static void defaultMove(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    ISrcNode vTo = xResolveTarget(pFrom, pTo, pIfTargetExist);
    if (vTo == null) return;
    // Folders are moved child by child (xMoveFolder) rather than copied and then removed. A child
    // left by skip keeps its parent folder alive.
    if (pFrom.getContentStatus() == 2) {
      xMoveFolder(pFrom, vTo, pIfTargetExist, pOptions);
      return;
    }
    xCopyContent(pFrom, vTo, pIfTargetExist, pOptions);
    pFrom.removeSrc();
  }

  /**
   * Applique pIfTargetExist tant que la cible existe.
   * 
   * @return la cible sur laquelle copier (vidée pour replace), null si la source ne doit pas être
   * copiée.
   */
  protected static ISrcNode xResolveTarget(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist) throws Exception {
    ISrcNode vTo = pTo;
    while (true) {
      int vStatus = vTo.getContentStatus();
      if (vStatus == -2) throw new IOException("Target '" + vTo.getSrcUri() + "' conflicts with an existing content.");
      // Status 0 or -1 counts as a free target. Status -2 has already been rejected above.
      if (vStatus <= 0) return vTo;
      switch (pIfTargetExist.onTargetExist(pFrom, vTo, vStatus)) {
        case skip:
          return null;
        case changeTarget:
          // No return here, so the new target is checked again. If it exists too, onTargetExist is
          // asked once more.
          vTo = pIfTargetExist.getNewTarget(pFrom, vTo, vStatus);
          break;
        case replace:
          // The target is emptied before anything is written, so content left by a failed copy is
          // not mixed with old content.
          vTo.removeSrc();
          return vTo;
        default:
          // merge returns the existing target. Files are overwritten and folders receive the
          // children.
          return vTo;
      }
    }
  }

  /**
   * Recopie le contenu de pFrom sur pTo : les octets d'un fichier, ou les enfants d'un dossier
   * (chacun par {@link #copy(ISrcNode, ISrcNode, IIfTargetExistBehavior, Object...)}).
   */
  protected static void xCopyContent(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    int vStatus = pFrom.getContentStatus();
    if (vStatus == 1) {
      // A folder in the way of a file is removed first. For a file target, writeFrom overwrites
      // it.
      if (pTo.getContentStatus() == 2) pTo.removeSrc();
      InputStream vIn = pFrom.newInputStream(false);
      if (vIn == null) throw new IOException("Source '" + pFrom.getSrcUri() + "' is not readable.");
      SrcFeatureStreams.writeFrom(pTo, vIn);
    } else if (vStatus == 2) {
      int vToStatus = pTo.getContentStatus();
      if (vToStatus == 1) pTo.removeSrc();
      // The status was read before the removal, so a removed file is always recreated as a folder.
      if (vToStatus != 2) pTo.createAsFolder();
      List<ISrcNode> vChildren = pFrom.listChildrenNodes(null);
      if (vChildren != null) {
        for (ISrcNode vChild : vChildren) {
          // Each child is resolved again against the existing target child, so the behaviour is
          // decided per descendant.
          copy(vChild, pTo.findNodeChild(vChild.getSrcName()), pIfTargetExist, pOptions);
        }
      }
    } else {
      // Status 0, -1 or -2 of the source counts as not found.
      throw new IOException("Source '" + pFrom.getSrcUri() + "' not found.");
    }
  }

  /**
   * Déplace les enfants du dossier pFrom dans pTo ; pFrom n'est supprimé que s'il ne lui reste aucun
   * enfant (enfants ignorés par skip).
   */
  private static void xMoveFolder(ISrcNode pFrom, ISrcNode pTo, IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    int vToStatus = pTo.getContentStatus();
    if (vToStatus == 1) pTo.removeSrc();
    if (vToStatus != 2) pTo.createAsFolder();
    List<ISrcNode> vChildren = pFrom.listChildrenNodes(null);
    if (vChildren != null) {
      for (ISrcNode vChild : vChildren) {
        move(vChild, pTo.findNodeChild(vChild.getSrcName()), pIfTargetExist, pOptions);
      }
    }
    // Children are listed again after moving. Any child still there (skipped) keeps pFrom from
    // being removed.
    List<ISrcNode> vLeft = pFrom.listChildrenNodes(null);
    if (vLeft == null || vLeft.isEmpty()) pFrom.removeSrc();
  }
}
