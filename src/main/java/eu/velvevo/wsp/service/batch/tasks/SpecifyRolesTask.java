package eu.velvevo.wsp.service.batch.tasks;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.service.batch.SvcBatch;
import eu.velvevo.core.service.batch.SvcBatchDialog;
import eu.velvevo.core.service.batch.tasks.TaskBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Batch task that edits the allowed and denied roles of accounts on one source of a workspace. The
 * wspCode and srcUri attributes come from the task element, and each allowRoles or denyRoles child
 * adds one role change.
 */
public class SpecifyRolesTask extends TaskBase {

  /**
   * Role du compte sur une Source.<br/>
   * Les propriétés {account} et {roles} peuvent contenir des propriétés du contexte d'exécution de la tache (et donc
   * des variables). Pour avoir des précisions sur l'utilisation de ces tags, consultez la documentation de la classe
   * BatchContext.java<br/>
   * Si l'action est "add", les roles sont ajoutés aux roles existants du compte.<br/>
   * Si l'action est "remove", les roles sont retirés des roles existants du compte (rien si le compte n'a pas de roles).<br/>
   * Si l'action est "replace", les roles remplacent les roles existants.
   */
  public static final String TAG_SPECIFY_ROLES = "specifyRoles";// balise pour spécifier les roles

  public static final String ATT_WSP_CODE = "wspCode";// code du workspace où se trouve la source concernée

  public static final String ATT_ACTION = "action"; // diverses actions possible, voir énumération ESpecRolesAction

  public static final String ATT_SRC_URI = "srcUri";

  public static final String TAG_ALLOW_ROLES = "allowRoles";

  public static final String TAG_DENY_ROLES = "denyRoles";

  public static final String ATT_ACCOUNT = "account";// compte utilisateur

  public static final String ATT_ROLES = "roles";// roles utilisateur

  protected String fWspCode = null;

  protected String fSrcUri = null;

  protected List<SpecRoles> fAllowRoles = null;

  protected List<SpecRoles> fDenyRoles = null;

  protected static enum ESpecRolesAction {
    replace, add, remove
  }

  public static class SpecRoles {
    protected String fAccount;

    protected String fRoles;

    protected ESpecRolesAction fAction = ESpecRolesAction.replace;
  }

  public FragmentSaxHandlerBase initTask(SvcBatch.TaskDef pTaskDef, SvcBatchDialog pDialog, Attributes pAtts) {
    fTaskDef = pTaskDef;
    fInitDialog = pDialog;
    fWspCode = pAtts.getValue(ATT_WSP_CODE);
    fSrcUri = pAtts.getValue(ATT_SRC_URI);
    return this;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Comparing with == only works if the SAX parser passes interned names. Unknown child elements
    // return false so the base handler deals with them.
    if (pLocalName == TAG_ALLOW_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if (pAttributes.getValue(ATT_ACTION) != null) {
        // valueOf throws IllegalArgumentException for any value other than replace, add or remove,
        // so a bad action stops parsing. When the attribute is absent, the action stays replace.
        vSpecRoles.fAction = ESpecRolesAction.valueOf(pAttributes.getValue(ATT_ACTION));
      }
      if (fAllowRoles == null) {
        fAllowRoles = new ArrayList<>();
      }
      fAllowRoles.add(vSpecRoles);
    } else if (pLocalName == TAG_DENY_ROLES) {
      SpecRoles vSpecRoles = new SpecRoles();
      vSpecRoles.fAccount = pAttributes.getValue(ATT_ACCOUNT);
      vSpecRoles.fRoles = pAttributes.getValue(ATT_ROLES);
      if (pAttributes.getValue(ATT_ACTION) != null) {
        vSpecRoles.fAction = ESpecRolesAction.valueOf(pAttributes.getValue(ATT_ACTION));
      }
      if (fDenyRoles == null) {
        fDenyRoles = new ArrayList<>();
      }
      fDenyRoles.add(vSpecRoles);
    } else {
      return false;
    }
    return true;
  }

  @Override
  public void run() {
    // The task stays Pending while it runs. The finally block always sets it to Finished or
    // Failed, whatever happens.
    xSetStatus(IBatchTask.StatusTask.Pending);
    IBatchTask.StatusTask vEndStatus = IBatchTask.StatusTask.Finished;
    try {
      checkRestrictions();
      // Recherche du Workspace handler
      final IHWorkspace vWsp = BatchWspTaskUtil.Companion.findWspHandler(fWspCode, fBatchContext).getWsp();

      // When srcUri is absent, the task falls back to the _CurrentSrcUri context variable. If that
      // variable is missing as well, the empty URI is looked up.
      String vSrcUri = replaceVars(fSrcUri, fBatchContext);
      if (vSrcUri == null) {// sans srcUri, on utilise la variable _CurrentSrcUri du contexte
        BatchContext.VarValue vVal = fBatchContext.getVariable("_CurrentSrcUri");
        if (vVal != null)
          vSrcUri = vVal.getValueAsString();
        else
          vSrcUri = "";
      }

      final ISrcNode vNode = vWsp.findNodeByUri(vSrcUri);

      final IRolesSpecifier vRoleSpecifier = (IRolesSpecifier) vNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);

      try {
        // Spécification des droits des comptes d'utilisateurs
        if (fAllowRoles != null) {
          // Changes are applied in document order. Two entries for the same account therefore
          // build on each other, for example add then remove.
          for (final SpecRoles vSpecRole : fAllowRoles) {
            final String vAccount = replaceVars(vSpecRole.fAccount, fBatchContext);
            final String vRoles = replaceVars(vSpecRole.fRoles, fBatchContext);
            
            switch (vSpecRole.fAction) {
              case add : {
                // Copying into a LinkedHashSet keeps the existing order and drops duplicates. For
                // example, existing [a,b] plus "b,c" gives [a,b,c].
                final Collection<String> vAddRolesList = new LinkedHashSet<>(vRoleSpecifier.getAllowedRoles(vAccount)) ;
                //add apply individually the role 
                for (final String vRole : ObjectConverter.getStringList(vRoles)) {
                  vAddRolesList.add(vRole);
                }
                vRoleSpecifier.setAllowedRoles(vAccount, vAddRolesList);
              }
              break;
              case remove : {
                // For example, existing [a,b,c] minus "b,x" gives [a,c]. A role the account does
                // not have is simply ignored.
                final Collection<String> vRemoveRolesList = new LinkedHashSet<>(vRoleSpecifier.getAllowedRoles(vAccount)) ;
                //nothing to remove when the account has no roles
                if(vRemoveRolesList.isEmpty()) break;
                //remove apply individually the role 
                for (final String vRole : ObjectConverter.getStringList(vRoles)) {
                  vRemoveRolesList.remove(vRole);
                }
                vRoleSpecifier.setAllowedRoles(vAccount, vRemoveRolesList);
              }
              break;
              //replace and other case
              default : {
                // Replace writes the list as given and does not remove duplicates. An empty roles
                // value clears the account's allowed roles.
                vRoleSpecifier.setAllowedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
              }
            }
          }
        }

        // Denied roles are processed after allowed roles, with the same add, remove and replace
        // rules.
        if (fDenyRoles != null) {
          for (final SpecRoles vSpecRole : fDenyRoles) {
            final String vAccount = replaceVars(vSpecRole.fAccount, fBatchContext);
            final String vRoles = replaceVars(vSpecRole.fRoles, fBatchContext);
            switch (vSpecRole.fAction) {
              case add : {
                final Collection<String> vAddRolesList = new LinkedHashSet<>(vRoleSpecifier.getDeniedRoles(vAccount)) ;
                //add apply individually the role 
                for (final String vRole : ObjectConverter.getStringList(vRoles)) {
                  vAddRolesList.add(vRole);
                }
                vRoleSpecifier.setDeniedRoles(vAccount, vAddRolesList);
              }
              break;
              case remove : {
                final Collection<String> vRemoveRolesList = new LinkedHashSet<>(vRoleSpecifier.getDeniedRoles(vAccount)) ;
                //nothing to remove when the account has no roles
                if(vRemoveRolesList.isEmpty()) break;
                //remove apply individually the role 
                for (final String vRole : ObjectConverter.getStringList(vRoles)) {
                  vRemoveRolesList.remove(vRole);
                }
                vRoleSpecifier.setDeniedRoles(vAccount, vRemoveRolesList);
              }
              break;
              //replace and other case
              default : {
                vRoleSpecifier.setDeniedRoles(vAccount, Arrays.asList(ObjectConverter.getStringList(vRoles)));
              }
            }
          }
        }
      } finally {
        // L'enregistrement dans tous les cas pour que ce soit pris en compte.
        vRoleSpecifier.saveRolesSpecif();
      }
    } catch (Exception e) {
      // Any failure, including a missing source or workspace, marks the task Failed instead of
      // being thrown. The message is logged only when batch error tracing is on.
      vEndStatus = IBatchTask.StatusTask.Failed;
      fErrorMsg = LogMgr.getMessage(e);
      if (sTraceBatchErrors.isEnabled()) {
        LogMgr.publishMessage(fErrorMsg);
      }
    } finally {
      xSetStatus(vEndStatus);
    }
  }

}
