/*
 * Ant task that runs the parent result task, then has the page generator behind the project's
 * vDialog reference process its stack of pages.
 */
package com.velvevo.m.ge.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.ant.AntGenerator;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BuildPageTask extends ResultatTask {

  @Override
  public void execute() throws BuildException {
    Project lProject = getProject();
    try {
      // With no arguments set, "act:" is used before the parent runs.
      if (fArguments == null) {
        fArguments = "act:";
      }
      super.execute();
      IHDialog lVDialog = (IHDialog) lProject.getReference("vDialog");
      AntGenerator lGen = (AntGenerator) ((HContextGenerator) lVDialog.hGetContext()).hGetGenerator();
      if (lGen != null) {
        lGen.wTreatStackPages();
      }
    }
    catch (BuildException e) {
      throw e;
    }
    catch (Exception e) {
      throw (BuildException) HLogMgr.hAddMessage(new BuildException(e, getLocation()), HLogMgr.hGetMessage(e));
    }
  }
}
