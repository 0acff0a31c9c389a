package eu.velvevo.wsp.service.comment;

import eu.velvevo.commons.util.lang.ScException;

import java.util.Arrays;

/**
 * Chemin d'origine d'un fil de commentaires dans un item : "refUri#o1/o2/.../on" où chaque oi est
 * le rang d'un fils parmi les fils qui ne sont pas des blancs (voir {@link OriPathWrapper}), suivi
 * en option de ":n", rang d'un commentaire dans le fil (-1 quand le chemin désigne le fil entier).
 * <br>Exemple : "id123#0/2/1:0" est le premier commentaire du fil, 2e fils du 3e fils de
 * l'élément racine de l'item id123.
 */
public class OriPath {

  protected String fRefUri;
  protected int[] fRelativePath;
  protected int fRelativeCommentOrder = -1;

  public OriPath(String pOriPath) throws Exception {
    // The last # splits the string, so a refUri may itself contain #.
    int vSharp = pOriPath.lastIndexOf('#');
    if (vSharp < 0) throw new ScException("Invalid oripath (refUri#path expected) : " + pOriPath);
    fRefUri = pOriPath.substring(0, vSharp);
    String vPath = pOriPath.substring(vSharp + 1);
    int vOrder = vPath.indexOf(':');
    try {
      if (vOrder >= 0) {
        fRelativeCommentOrder = Integer.parseInt(vPath.substring(vOrder + 1));
        vPath = vPath.substring(0, vOrder);
      }
      // An empty path, as in "id123#" or "id123#:2", gives a zero-length array rather than one
      // empty step.
      String[] vSteps = vPath.length() == 0 ? new String[0] : vPath.split("/");
      fRelativePath = new int[vSteps.length];
      for (int i = 0; i < vSteps.length; i++) {
        fRelativePath[i] = Integer.parseInt(vSteps[i]);
      }
    } catch (NumberFormatException e) {
      // Any non-numeric step or order is rethrown as ScException carrying the whole oripath.
      throw (ScException) new ScException("Invalid oripath : " + pOriPath).initCause(e);
    }
  }

  public String getRefUri() {
    return fRefUri;
  }

  public int[] getRelativePath() {
    // Returns the array itself. updatePath changes it in place, so holders see the shift.
    return fRelativePath;
  }

  public void setRelativePath(int[] pRelativePath) {
    fRelativePath = pRelativePath;
  }

  /** Chemin sans l'item ni le rang du commentaire : "o1/o2/.../on". */
  public String getRelativePathAsString() {
    StringBuilder vSb = new StringBuilder();
    for (int i = 0; i < fRelativePath.length; i++) {
      if (i > 0) vSb.append('/');
      vSb.append(fRelativePath[i]);
    }
    return vSb.toString();
  }

  public int getRelativeCommentOrder() {
    return fRelativeCommentOrder;
  }

  public void setRelativeCommentOrder(int pRelativeCommentOrder) {
    fRelativeCommentOrder = pRelativeCommentOrder;
  }

  /**
   * Reporte sur ce chemin l'effet d'une action faite au chemin pDone (même item) : un fil créé
   * décale les nodes qui suivent sous le même parent, un fil supprimé décale les suivants dans
   * l'autre sens, un commentaire supprimé décale les rangs des commentaires suivants du même fil.
   * @param pAction code de l'action (voir {@link CommentAction})
   * @return false si ce chemin désigne le fil ou le commentaire supprimé, ou le commentaire mis à
   *         jour, par l'action.
   */
  public boolean updatePath(int pAction, OriPath pDone) {
    if (pDone == null || pDone.fRelativePath == null) return true;
    int[] vDone = pDone.fRelativePath;
    boolean vSamePath = Arrays.equals(fRelativePath, vDone);
    boolean vThreadAction = pDone.fRelativeCommentOrder == -1;
    // Example: a thread created at 0/2 moves 0/2 to 0/3 and 0/3/1 to 0/4/1, and leaves 0/1 and 1/2
    // as they are. A reply (action 1 with an order) moves nothing.
    if (pAction == 1 && vThreadAction) {
      // Nouveau fil : les nodes de même parent à partir de son rang sont décalés d'un cran.
      if (xIsAtOrAfter(vDone)) fRelativePath[vDone.length - 1]++;
    } else if (pAction == 2 && vThreadAction) {
      // Deleting a thread removes it with all its comments, whatever this path's order. Otherwise,
      // after deleting 0/2, a path at 0/3 becomes 0/2.
      if (vSamePath) return false;
      if (xIsAtOrAfter(vDone)) fRelativePath[vDone.length - 1]--;
    } else if (pAction == 2 && vSamePath) {
      if (fRelativeCommentOrder == pDone.fRelativeCommentOrder) return false;
      // Example: deleting comment 1 of a thread turns order 3 into 2 and leaves order 0 as it is.
      if (fRelativeCommentOrder > pDone.fRelativeCommentOrder) fRelativeCommentOrder--;
    } else if (pAction == 3 && vSamePath && !vThreadAction) {
      if (fRelativeCommentOrder == pDone.fRelativeCommentOrder) return false;
    }
    return true;
  }

  /** Ce chemin passe-t-il, sous le parent de pOther, par un node de rang supérieur ou égal au sien ? */
  protected boolean xIsAtOrAfter(int[] pOther) {
    int vDepth = pOther.length - 1;
    // An empty pOther, or a path too short to have a step at that depth, is never shifted.
    if (vDepth < 0 || fRelativePath.length <= vDepth) return false;
    for (int i = 0; i < vDepth; i++) {
      if (fRelativePath[i] != pOther[i]) return false;
    }
    return fRelativePath[vDepth] >= pOther[vDepth];
  }

  @Override
  public String toString() {
    return fRefUri + "#" + getRelativePathAsString() + (fRelativeCommentOrder >= 0 ? ":" + fRelativeCommentOrder : "");
  }
}
