package eu.velvevo.wsp.service.comment;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.List;

/**
 * Service des commentaires des items d'un wsp (param = code du wsp ; voir {@link SvcCommentDialog}).
 * Il garde, pour tous ses dialogues, l'historique des actions faites sur les commentaires
 * ({@link CommentActionsStack}).
 */
public class SvcComment extends SvcWspBase {

  /**
   * There is one stack per service, handed to every dialog, so all dialogs see the same action
   * history.
   */
  protected CommentActionsStack fCommentActionsStack = new CommentActionsStack();

  public CommentActionsStack getCommentActionsStack() {
    return fCommentActionsStack;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcCommentDialog(this, fCommentActionsStack);
  }

  /** Oublie les actions gardées. */
  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    fCommentActionsStack.freeMemory(10);
  }
}
