/*
 * Ant task that fills in the argument string "act:" when none was set, then runs the inherited
 * task. It then takes the dialog stored under the project reference "vDialog", gets the generator
 * from that dialog's context and has the generator process its pending pages. Any failure other
 * than a BuildException is wrapped in a BuildException that carries the task location and a logged
 * message.
 */
package com.velvevo.m.ge.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.base.GeneratorBase;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BuildPageTask extends ResultatTask {

  @Override
  public void execute() throws BuildException {
    Project vProject = getProject();
    try {
      // The default must be in place before super.execute() runs.
      if (fArguments == null) {
        fArguments = "act:";
      }
      super.execute();

      // récupération du dialog stocké dans le projet
      IHDialog vDialog = (IHDialog) vProject.getReference("vDialog");
      // Ant's getReference returns null when the reference is missing, so vDialog.hGetContext()
      // then throws and the generic catch below wraps the error.
      HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
      GeneratorBase vGenerator = (GeneratorBase) vContext.hGetGenerator();
      // traitement des pages en attente du générateur
      if (vGenerator != null) vGenerator.wTreatStackPages();
    } catch (BuildException e) {
      // Rethrown unchanged so an existing BuildException is not wrapped a second time.
      throw e;
    } catch (Exception e) {
      throw (BuildException) HLogMgr.hAddMessage(
              new BuildException(
                      e,
                      getLocation()),
              HLogMgr.hGetMessage(e));
    }

  }
}
