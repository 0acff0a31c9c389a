package eu.velvevo.wsp.service.comment;

import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.List;

/**
 * Service des commentaires des items d'un wsp (param = code du wsp ; voir {@link SvcCommentDialog}).
 * Il garde, pour tous ses dialogues, l'historique des actions faites sur les commentaires
 * ({@link CommentActionsStack}).
 */
public class SvcComment extends SvcWspBase implements IService {

  protected CommentActionsStack fCommentActionsStack = new CommentActionsStack();

  public CommentActionsStack getCommentActionsStack() {
    return fCommentActionsStack;
  }

  @Override
  public IWSDialog hNewDialog() {
    return new SvcCommentDialog(this, fCommentActionsStack);
  }

  @Override
  public String getSvcCode() {
    return hGetCode();
  }

  @Override
  public IUniverse getUniverse() {
    return (IUniverse) hGetUnivers();
  }

  @Override
  public ISvcDialog newDialog(IDialog pFromDialog) throws Exception {
    SvcCommentDialog vDialog = new SvcCommentDialog(this, fCommentActionsStack);
    if (pFromDialog != null) vDialog.initFromPreviousDialog(pFromDialog);
    return vDialog;
  }

  /** Ce service ne dépend que du service du dépôt, retrouvé au premier dialogue. */
  @Override
  public void initAndLinkSvcs() throws Exception {
  }

  @Override
  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
  }

  /** Oublie les actions gardées. */
  @Override
  public void stopSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
    fCommentActionsStack.freeMemory(10);
  }
}
