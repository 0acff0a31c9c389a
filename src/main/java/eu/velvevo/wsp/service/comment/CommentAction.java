package eu.velvevo.wsp.service.comment;

/**
 * Action faite sur les commentaires d'un item, gardée par {@link CommentActionsStack} : 0 marque
 * le début de l'historique, 1 une création (ou une réponse), 2 une suppression, 3 une mise à jour.
 * Son heure est posée quand elle est ajoutée à l'historique.
 */
public class CommentAction {

  /**
   * The code is 0 to 3 as listed above. OriPath.updatePath reacts only to 1, 2 and 3.
   */
  protected int fAction;
  protected OriPath fOripath;
  protected CommentThread fCommentThread;
  protected long fTimeStamp;

  public CommentAction(int pAction, OriPath pOripath, CommentThread pCommentThread) {
    fAction = pAction;
    fOripath = pOripath;
    fCommentThread = pCommentThread;
    // This is the creation time by default. The history may overwrite it with setTimeStamp when it
    // records the action.
    fTimeStamp = System.currentTimeMillis();
  }

  public int getAction() {
    return fAction;
  }

  public OriPath getOripath() {
    return fOripath;
  }

  public CommentThread getCommentThread() {
    return fCommentThread;
  }

  public long getTimeStamp() {
    return fTimeStamp;
  }

  public void setTimeStamp(long pTimeStamp) {
    fTimeStamp = pTimeStamp;
  }
}
