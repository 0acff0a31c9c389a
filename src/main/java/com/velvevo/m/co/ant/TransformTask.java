/*
 * Ant task that transforms the file at src into dst with a transformer chosen by the params query
 * string, which is decoded as UTF-8. The same params object both selects the transformer and is
 * handed to it. On failure, a context message lists src, dst and params, and failOnError decides
 * between rethrowing and logging a warning.
 */
package com.velvevo.m.co.ant;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformerMgr;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class TransformTask extends Task {

  protected String fSrc = null;
  protected String fDst = null;
  protected String fParams = null;
  /**
   * Defaults to true, so a failed transform stops the build unless failOnError is set to false.
   */
  protected boolean fFailOnError = true;

  public void execute() throws BuildException {
    try {
      HTransformParams params = HTransformParams.hNewParamsTransformByQueryString(fParams, "UTF-8");
      HTransformerMgr.hGetTransformerMgr(null).hGetTransformer(params).hTransform(new File(fSrc), new File(fDst), params);
    } catch (BuildException e) {
      // A BuildException gets the context message added and is rethrown as it is.
      String ctxtMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if (fFailOnError) {
        LogMgr.addMessage(e, ctxtMsg);
        throw e;
      } else {
        // With failOnError false, the failure goes to the Ant log as an error and is published as
        // a warning, and the build carries on.
        log(ctxtMsg + "\n" + e, Project.MSG_ERR);
        LogMgr.publishException(e, ctxtMsg, ILogMsg.LogType.Warning);
      }
    } catch (Exception e) {
      // Any other exception gets the context message and is then wrapped in a BuildException at
      // the task's location, carrying the cause's message.
      String ctxtMsg = "Echec à la transformation\n Src='" + fSrc + "'\n Dst='" + fDst + "'\n params='" + fParams + "'";
      if (fFailOnError) {
        LogMgr.addMessage(e, ctxtMsg);
        throw (BuildException) LogMgr.addMessage(new BuildException(e, getLocation()), LogMgr.getMessage(e));
      } else {
        log(ctxtMsg + "\n" + e, Project.MSG_ERR);
        LogMgr.publishException(e, ctxtMsg, ILogMsg.LogType.Warning);
      }
    }
  }

  // ******************************************************************************************************************
  // * SETTERS
  // ******************************************************************************************************************

  public void setFailOnError(boolean pFailOnError) {
    fFailOnError = pFailOnError;
  }
  public boolean getFailOnError() {
    return fFailOnError;
  }

  public void setDst(String pDst) {
    fDst = pDst;
  }

  public void setSrc(String pSrc) {
    fSrc = pSrc;
  }

  public void setParams(String pParams) {
    fParams = pParams;
  }

}
