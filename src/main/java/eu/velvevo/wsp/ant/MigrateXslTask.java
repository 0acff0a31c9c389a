/*
 * Runs the inherited XSL application unchanged, only publishing a warning first when filesets are
 * configured, because their output streams are not canonized as with resource filters.
 */
package eu.velvevo.wsp.ant;

import com.velvevo.m.co.ant.ApplyXslBase;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.apache.tools.ant.BuildException;

/**
 * Extension ANT "migrateXsl" : applique une feuille de transformation XSL.
 */
public class MigrateXslTask extends ApplyXslBase{
  
  @Override
  public void execute() throws BuildException{
    if(fFilesets != null){
      LogMgr.publishTrace("A migrateXsl ANT task is used with fileset instead of resource filters: output xml streams are not canonized.", ILogMsg.LogType.Warning); 
    }
    super.execute();
  }

}
