/*
 * Ant task that fails the build unless a named permission holds on a source node of the current
 * agent. It reads the dialog and agent from the project references "vDialog" and "vAgent". The
 * permission comes from the workspace's permission manager when the agent's source carries a
 * workspace aspect, else from the dialog's universe. It is then checked on the node at srcUri, or
 * on the agent's source when no URI is set.
 */
package eu.velvevo.wsp.ant;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
* Cette tache vérifie une permission sur un noeud source de l'agent.
*/
public class EvalWspNodePermTask extends Task{

  /**
   * Permission name from the "perm" attribute; a name unknown to the chosen manager fails with
   * "Unknown permission".
   */
  protected String fPerm = null;
  protected String fSrcUri = null;

  @Override
  public void execute() throws BuildException{
    Project vProject = getProject();
    try{
      // Récupération du dialogue client
      IDialog vDialog = (IDialog)vProject.getReference("vDialog");
      // Récupération de l'agent de l'utilisateur
      IAgent vAgent = (IAgent)vProject.getReference("vAgent");
      IHWorkspace vWsp = (IHWorkspace)vAgent.getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      IPermission vPerm = null;
      if(vWsp != null){
        vPerm = vWsp.getPermissionMgr().getIfExist(fPerm);
        if(vPerm == null) throw new ScException("Unknown permission : " + fPerm);
      }else{
        vPerm = vDialog.getUniverse().getPermissionMgr().getIfExist(fPerm);
        if(vPerm == null) throw new ScException("Unknown permission : " + fPerm);
      }
      ISrcNode vNode = fSrcUri != null ? vAgent.getSrc().findNodeByUri(fSrcUri) : vAgent.getSrc();
      SrcFeatureRoles.checkPermission(vNode, vPerm);
    }catch(BuildException e){
      // A BuildException is rethrown as is; any other failure is wrapped with the task location
      // and its log message attached.
      throw e;
    }catch(Exception e){
      throw (BuildException)LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
    }
  }
  
  public void setPerm(String pPerm){
    fPerm = pPerm;
  }

  public void setSrcUri(String pSrcUri){
    fSrcUri = pSrcUri;
  }

}
