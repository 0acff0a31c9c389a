/*
 * Sends Ant build output to the generator's trace instead of the console. Each message at or below
 * the output level becomes one trace entry, and the end of the build adds a success or failure
 * summary. Error-priority messages and failed builds are traced as errors, everything else as
 * info. Task messages get the task name, right-aligned in the left column, as a prefix on every
 * line.
 */
package com.velvevo.m.ge.generator.ant;

import com.velvevo.m.ge.generator.IGenerator;

import eu.velvevo.fw.log.ILogMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.StringUtils;

public class AntLogger extends DefaultLogger {
  
  IGenerator fGenerator;
  
  public AntLogger(IGenerator pGenerator){
    fGenerator = pGenerator;
  }
  
  /**
   * Fin du build => affiche les résultats
   */
  public void buildFinished(BuildEvent event) {
    Throwable error = event.getException();
    StringBuffer message = new StringBuffer();
    if (error == null) {
      message.append(StringUtils.LINE_SEP);
      message.append(getBuildSuccessfulMessage());
    } else {
      message.append(StringUtils.LINE_SEP);
      message.append(getBuildFailedMessage());
      message.append(StringUtils.LINE_SEP);
      // The full stack trace is shown only at verbose level or above, or for errors that are not a
      // BuildException.
      if (Project.MSG_VERBOSE <= msgOutputLevel || !(error instanceof BuildException)) {
        message.append(StringUtils.getStackTrace(error));
      } else {
        message.append(error.toString()).append(lSep);
      }
    }

    if (error == null) {
      fGenerator.addTrace(message.toString(), ILogMsg.LogType.Info);
    } else {
      fGenerator.addTrace(message.toString(), ILogMsg.LogType.Error);
    }
  }

  public void messageLogged(BuildEvent event) {
    int priority = event.getPriority();
    // In Ant a larger priority number means less important, so anything above msgOutputLevel is
    // dropped.
    if (priority > msgOutputLevel) {
      return;
    }
    StringBuffer message = new StringBuffer();
    if (event.getTask() == null || emacsMode) {
      message.append(event.getMessage());
    } else {
      String name = event.getTask().getTaskName();
      String label = "[" + name + "] ";
      // If the label is longer than LEFT_COLUMN_SIZE, lFirst is negative and no padding is added.
      int lFirst = LEFT_COLUMN_SIZE - label.length();
      StringBuffer tmp = new StringBuffer();
      for (int i = 0; i < lFirst; ++i) {
        tmp.append(" ");
      }
      tmp.append(label);
      String prefix = tmp.toString();

      Pattern pattern = Pattern.compile("\\W");
      try {
        BufferedReader r = new BufferedReader(new StringReader(event.getMessage()));
        String line = r.readLine();
        boolean first = true;
        do {
          // A separator goes before every line after the first, even a line that is skipped, so
          // skipped lines stay as empty lines.
          if (!first) {
            message.append(StringUtils.LINE_SEP);
          } else if (line == null) {
            message.append(prefix);
            break;
          }
          first = false;
          // Les lignes sans caractère de mot sont ignorées
          if (pattern.matcher(line).replaceAll("").length() > 0) {
            message.append(prefix).append(line);
          }
          line = r.readLine();
        } while (line != null);
      } catch (IOException e) {
        message.append(prefix).append(event.getMessage());
      }
    }

    Throwable ex = event.getException();
    // The exception attached to the event is added only at debug level.
    if (Project.MSG_DEBUG <= msgOutputLevel && ex != null) {
      message.append(StringUtils.getStackTrace(ex));
    }

    if (priority != Project.MSG_ERR) {
      fGenerator.addTrace(message.toString(), ILogMsg.LogType.Info);
    } else {
      fGenerator.addTrace(message.toString(), ILogMsg.LogType.Error);
    }
  }

}
