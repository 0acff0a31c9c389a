/*
 * Ant task that runs the inherited result step and then has the dialog's generator process its
 * stacked pages. Failures surface as build errors.
 */
package com.velvevo.m.ge.ant;

import com.velvevo.m.co.ant.ResultatTask;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.ant.AntGenerator;
import com.velvevo.s.fw.log.HLogMgr;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Ajout celui ci à la fin de vos bs de publication, il gere la récupération des exceptions, etc..
 *  
 */
public class BuildPageTask extends ResultatTask {

	public void execute() throws BuildException {
		Project vProject = getProject();
		try {
			// Without arguments, the inherited execution receives "act:".
			if (fArguments == null)
				fArguments = "act:";
			super.execute();
			
			// Expects a dialog registered under the project reference "vDialog"; the generator
			// found through its context may be null.
			IHDialog vDialog = (IHDialog) vProject.getReference("vDialog");
			HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
			AntGenerator vGenerator = (AntGenerator) vContext.hGetGenerateur();
			if (vGenerator != null)
				vGenerator.wTreatStackPages();
	
		} catch (BuildException bce) {
			// Build errors pass through unchanged.
			throw bce;
		} catch (Exception ex) {
			// Any other exception is wrapped with the task location, with its message attached
			// through the log manager.
			throw (BuildException) HLogMgr.hAddMessage(new BuildException(ex, getLocation()), HLogMgr.hGetMessage(ex));
		}
	}
}
