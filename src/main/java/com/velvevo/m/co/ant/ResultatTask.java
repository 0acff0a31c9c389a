/*
 * Ant task that computes an agent's result as a string and can store it in a project property. It
 * starts from the dialog and agent held in the project's vDialog and vAgent references and moves
 * to another dialog or agent when those attributes are set. It then climbs the agent's parents up
 * to the first one that can compute a result.
 */
package com.velvevo.m.co.ant;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.LogMgr;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ResultatTask extends Task {

  protected String fAgent = null;
  protected String fDialog = null;
  protected String fArguments = null;
  protected String fResult = null;

  public void execute() throws BuildException {
    Project project = getProject();
    try {
      IHDialog dialog = (IHDialog) project.getReference("vDialog");
      IWAgent agent = (IWAgent) project.getReference("vAgent");
      Object arguments = null;

      // Without a vDialog reference, only a log message is written and the task still succeeds.
      if (dialog != null) {
        if (fDialog != null) {
          dialog = dialog.hGoTo(fDialog);
        }
        if (fAgent != null) {
          agent = agent.hGetAgentParRef(fAgent);
        }

        // Recherche d'un agent computor
        while ((agent != null) && !(agent instanceof IWAgentComputor)) {
          // Climbing stops at the first computor, or at null when the chain has none.
          agent = agent.hGetAgentPere();
        }

        // With no computor found, nothing is computed and no property is set.
        if (agent != null) {
          // The arguments attribute is passed as a plain string, or null when it is unset.
          String res = ((IWAgentComputor) agent).computeAsString(dialog, fArguments);
          if (fResult != null) {
            project.setProperty(fResult, res);
          }
        }
      } else {
        log("Impossible de trouver une référence nommée vDialog");
      }

    } catch (BuildException be) {
      // BuildExceptions pass through unchanged; any other failure is wrapped with the task's
      // location and the original message.
      throw be;
    } catch (Exception e) {
      throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
    }
  }

  // ******************************************************************************************************************
  // * SETTERS
  // ******************************************************************************************************************

  public void setAgent(String pAgent) {
    fAgent = pAgent;
  }

  public void setDialog(String pDialog) {
    fDialog = pDialog;
  }

  public void setArguments(String pArguments) {
    fArguments = pArguments;
  }

  public void setResult(String pResult) {
    fResult = pResult;
  }

}
