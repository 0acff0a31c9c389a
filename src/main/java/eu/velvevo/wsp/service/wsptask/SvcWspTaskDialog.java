/*
 * Serves the task actions on one workspace, whose code is the dialog param. By default
 * SvcWspTaskReader fills the param fields and SvcWspTaskSender renders the result. xExecuteDialog
 * picks a branch from the cdAction and resolves its node through xFindNode, which looks up the
 * workspace, resolves refUri and checks permission. GetTask and UpdateTask leave their output in
 * fTask, and the three listing actions in a fresh fTasks list. Account-based searches take their
 * account from xGetAccount.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.tasks.ISrcTask;
import com.velvevo.src.feature.tasks.ISrcTaskHandler;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dialogue des tâches des wsp (param = code du wsp) : GetTask (refUri : la tâche), GetTasks (les
 * tâches que tient le noeud refUri, par défaut le wsp), FindTasks (celles où le compte account, par
 * défaut l'utilisateur courant, est impliqué), GetMyTasksAtRepos (celles de l'utilisateur courant dans
 * tous les wsp du dépôt), UpdateTask (refUri : titre, échéance et date d'achèvement donnés). Les
 * erreurs de sécurité remontent ; toute autre erreur est gardée dans fError pour le sender.
 */
public class SvcWspTaskDialog extends SvcDialogBase {

  @SafeCdAction
  public static final String CDACTION_GetTask = "GetTask";
  @SafeCdAction
  public static final String CDACTION_GetTasks = "GetTasks";
  @SafeCdAction
  public static final String CDACTION_FindTasks = "FindTasks";
  @SafeCdAction
  public static final String CDACTION_GetMyTasksAtRepos = "GetMyTasksAtRepos";
  public static final String CDACTION_UpdateTask = "UpdateTask";

  /** Option de {@link ISrcTaskHandler#scanTasks(Object...)} : suivie d'un compte, les tâches où il est impliqué. */
  public static final String OPTION_ACCOUNT = "account";

  /**
   * Null makes xFindNode target the workspace root.
   */
  @ActLogField(value = "refUri")
  protected String fParamRefUri = null;
  protected String fParamAccount = null;
  protected String fParamTitle = null;
  /**
   * A null date leaves the task's current value untouched during UpdateTask.
   */
  protected Long fParamDeadline = null;
  protected Long fParamCompletedDt = null;

  protected ISrcTask fTask = null;
  protected List<ISrcTask> fTasks = null;
  protected ILogMsg fError = null;

  public SvcWspTaskDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    // A request without a cdAction lists the tasks of the refUri node, or of the whole workspace
    // when refUri is absent too.
    return CDACTION_GetTasks;
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public void setParamAccount(String pAccount) {
    fParamAccount = pAccount;
  }

  public void setParamTitle(String pTitle) {
    fParamTitle = pTitle;
  }

  public void setParamDeadline(Long pDeadline) {
    fParamDeadline = pDeadline;
  }

  public void setParamCompletedDt(Long pCompletedDt) {
    fParamCompletedDt = pCompletedDt;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // An initializer declared in the exec frame wins over the default reader; getDialogResult
    // applies the same rule to the sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspTaskReader.SINGLETON;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcWspTaskSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    try {
      if (CDACTION_GetTask.equals(vCdAction) || CDACTION_UpdateTask.equals(vCdAction)) {
        boolean vUpdate = CDACTION_UpdateTask.equals(vCdAction);
        // Both actions resolve the same node, but updating demands the UpdateTask permission
        // instead of GetTask.
        ISrcNode vNode = xFindNode(vUpdate ? SvcWspTask_Perms.UpdateTask : SvcWspTask_Perms.GetTask);
        fTask = vNode.getAspect(ISrcTask.TYPE);
        // A node that exists but has no task aspect is an error, which the generic catch below
        // keeps in fError.
        if (fTask == null) throw LogMgr.newException("'%s' is not a task.", vNode.getSrcUri());
        if (vUpdate) {
          // The activity is logged before any setter runs, so it is recorded even when a setter
          // then fails.
          getUniverse().logActivity(ACTLOGTYPE_svcDialog, new Object[] {this});
          if (fParamTitle != null) fTask.setActTitle(fParamTitle);
          if (fParamDeadline != null) fTask.setDeadline(fParamDeadline);
          if (fParamCompletedDt != null) fTask.setCompletedDt(fParamCompletedDt);
        }
      } else if (CDACTION_GetTasks.equals(vCdAction) || CDACTION_FindTasks.equals(vCdAction)) {
        // Both listing actions need only the GetTask permission on the node.
        ISrcNode vNode = xFindNode(SvcWspTask_Perms.GetTask);
        ISrcTaskHandler vHandler = vNode.getAspect(ISrcTaskHandler.TYPE);
        if (vHandler == null) throw LogMgr.newException("'%s' holds no tasks.", vNode.getSrcUri());
        fTasks = new ArrayList<ISrcTask>();
        // FindTasks passes the option pair account and its value. For example, with no account
        // param and no thread user, the value passed is null.
        xAddTasks(CDACTION_FindTasks.equals(vCdAction) ? vHandler.scanTasks(OPTION_ACCOUNT, xGetAccount()) : vHandler.scanTasks());
      } else if (CDACTION_GetMyTasksAtRepos.equals(vCdAction)) {
        IRepository vRepos = ((SvcWspTask) fService).getRepository(this);
        fTasks = new ArrayList<ISrcTask>();
        String vAccount = xGetAccount();
        for (IWspDefinition vWspDef : vRepos.getWspProvider()) {
          IHWorkspace vWsp = vRepos.getWsp(vWspDef.getWspCode(), true);
          // A workspace for which getWsp returns null is skipped, not treated as a failure.
          ISrcTaskHandler vHandler = vWsp != null ? vWsp.findNodeByUri("").getAspect(ISrcTaskHandler.TYPE) : null;
          if (vHandler == null) continue;
          // The check runs per workspace with no node. A refusal throws ScSecurityError, which
          // ends the loop and is rethrown below.
          if (ScSecurity.isEnhancedSecurity()) vWsp.checkPermission(SvcWspTask_Perms.GetMyTasksAtRepos, null);
          xAddTasks(vHandler.scanTasks(OPTION_ACCOUNT, vAccount));
        }
      } else {
        // Other actions go to the base class, and its result is returned in place of this dialog.
        return super.xExecuteDialog();
      }
    } catch (ScSecurityError e) {
      // Security errors are rethrown before the generic catch can absorb them into fError.
      throw e;
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to execute '%s' on tasks. refUri : %s", vCdAction, fParamRefUri);
      fError = LogMgr.getMessage(e);
    }
    // This dialog is returned even after a failure, so the outcome must be read from getError.
    return this;
  }

  /** Le noeud refUri (par défaut la racine) du wsp param, après contrôle de la permission. */
  protected ISrcNode xFindNode(IPermission pPerm) throws Exception {
    String vWspCode = getParam();
    IHWorkspace vWsp = ((SvcWspTask) fService).getRepository(this).getWsp(vWspCode, true);
    if (vWsp == null) throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
    ISrcNode vRoot = vWsp.findNodeByUri("");
    ISrcNode vNode = fParamRefUri != null ? SrcFeatureIds.findNodeByRefUri(vRoot, fParamRefUri) : vRoot;
    // A negative content status counts as not found, the same as a refUri that resolves to
    // nothing.
    if (vNode == null || vNode.getContentStatus() < 0) throw LogMgr.newException("Node '%s' not found.", fParamRefUri);
    // Permission is checked only under enhanced security, and against the resolved node.
    if (ScSecurity.isEnhancedSecurity()) vWsp.checkPermission(pPerm, vNode);
    return vNode;
  }

  protected String xGetAccount() {
    // An explicit account param wins; otherwise the current thread's user is used, or null when
    // there is none.
    if (fParamAccount != null) return fParamAccount;
    IUser vUser = ThreadUser.getUser();
    return vUser != null ? vUser.getAccount() : null;
  }

  protected void xAddTasks(Iterator<ISrcTask> pTasks) {
    while (pTasks.hasNext()) {
      ISrcTask vTask = pTasks.next();
      // Null entries from the iterator are dropped.
      if (vTask != null) fTasks.add(vTask);
    }
  }

  public ISrcTask getTask() {
    return fTask;
  }

  public List<ISrcTask> getTasks() {
    return fTasks;
  }

  public ILogMsg getError() {
    return fError;
  }

}
