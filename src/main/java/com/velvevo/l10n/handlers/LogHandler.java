/*
 * Logs localizer activity as a chain handler. xHandleCommand prints each command with its source
 * URI and method stack to standard output, and xHandleCommandError builds an error report
 * published through LogMgr. Errors are logged only for stages whose bit is set in
 * fFilterOnErrorStage, at the level held in fLogType.
 */
package com.velvevo.l10n.handlers;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.L10nUtils;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;

import java.io.IOException;

public class LogHandler extends _ChainHandlerBase {

  protected boolean fLogCommands = true;

  protected boolean fLogErrors = true;

  protected ILogMsg.LogType fLogType = ILogMsg.LogType.Error;

  /**
   * 1023 has the ten low bits set, so every stage whose bit falls within them passes, and 0
   * suppresses all error logging.
   */
  protected int fFilterOnErrorStage = 1023;

  public LogHandler() {
    super();
  }

  public LogHandler(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    super(pSubLocalizerHandler, pSubCommandErrorHandler);
  }

  @Override
  protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException {
    if (fLogErrors && ((fFilterOnErrorStage & pStage.getBit()) != 0)) {
      // The builder is taken from PoolBuffers and handed back by getStringAndFreeStringBuilder,
      // whose result is the published text.
      StringBuilder vErr = PoolBuffers.popStringBuilder();
      vErr.append("\n");
      vErr.append("Command anomaly. Urisource : ");
      vErr.append(pLocalizer.getUriSource());
      vErr.append(" - Stage : ");
      vErr.append(pStage.name());
      vErr.append("\n");
      vErr.append("Methods command : ");
      L10nUtils.serializeStackMethod(pLocalizer.getScanner().getCommandStackMethods(), vErr);
      vErr.append("\n");
      // Without a parsed command, the raw command text is reported instead.
      if (pCommand == null) {
        vErr.append("Raw command : ");
        vErr.append(pRawCommand);
      } else {
        vErr.append("Command : ");
        vErr.append(pCommand);
      }
      vErr.append("\n");
      if (pExc != null) {
        vErr.append(pExc);
      }
      vErr.append("\n");
      LogMgr.publishTrace(PoolBuffers.getStringAndFreeStringBuilder(vErr), fLogType);
    }
  }

  @Override
  protected void xHandleCommand(IL10nCommand pCommand) throws IOException {
    if (fLogCommands) {
      // Unlike error reports, command logs go to System.out, with the command on its own line
      // after the URI and methods.
      StringBuilder vLog = new StringBuilder();
      vLog.append("\n");
      vLog.append("UriSource : ");
      vLog.append(pCommand.getLocalizer().getUriSource());
      vLog.append(" - Methods : ");
      L10nUtils.serializeStackMethod(pCommand.getLocalizer().getScanner().getCommandStackMethods(), vLog);
      System.out.println(vLog);
      System.out.print("Command : ");
      System.out.println(pCommand);
    }
  }

  public boolean isLogCommands() {
    return fLogCommands;
  }

  public void setLogCommands(boolean pLogCommands) {
    fLogCommands = pLogCommands;
  }

  public boolean isLogErrors() {
    return fLogErrors;
  }

  /**
   * A null log type leaves the current one, Error by default, in place.
   */
  public void setLogErrors(boolean pLogErrors, ILogMsg.LogType pLogsType) {
    fLogErrors = pLogErrors;
    if (pLogsType != null) {
      fLogType = pLogsType;
    }
  }

  public int getFilterOnErrorStage() {
    return fFilterOnErrorStage;
  }

  public void setFilterOnErrorStage(int pFilterOnErrorStage) {
    this.fFilterOnErrorStage = pFilterOnErrorStage;
  }

}
