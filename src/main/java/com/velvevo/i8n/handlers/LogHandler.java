/*
 * Writes a trace of each handled command to standard output and a report of each command error to
 * standard error, each switched on or off by its own flag. An error is reported only when the
 * bitwise AND of the stage filter and the stage's bit is non-zero. The default 1023 keeps the ten
 * lowest bits, and a filter of 0 silences all errors.
 */
package com.velvevo.i8n.handlers;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.ILocalizer;
import com.velvevo.i8n.core.I8nUtils;

import java.io.IOException;

/**
 * Gère la trace des commandes, et émet des messages sur l'erreur standard lorsque la publication de la commande pose problème.
 *
 */
public class LogHandler extends _ChainHandlerBase{

  protected boolean fLogCommands = true;
  protected boolean fLogErrors = true;
  protected int     fFilterOnErrorStage = 1023;

  public LogHandler(){
    super();
  }

  public LogHandler(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler){
    super(pSubLocalizerHandler, pSubCommandErrorHandler);
  }

  @Override
  protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, II8nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException{
    // This handler never writes to pResultOutput; the report goes only to System.err.
    if(fLogErrors && ((fFilterOnErrorStage & pStage.getBit())!= 0)){
      StringBuilder vErr = new StringBuilder();
      vErr.append("\n").append("Command error. Urisource : ").append(pLocalizer.getUriSource()).append(" - Stage : ").append(pStage.name()).append("\n");
      vErr.append("Methods command : ");I8nUtils.serializeStackMethod(pLocalizer.getScanner().getCommandStackMethods(), vErr); vErr.append("\n");
      // Without a parsed command only the raw text is known, so that is reported instead.
      if(pCommand == null){
        vErr.append("Raw command : ").append(pRawCommand);
      }else{
        vErr.append("Command : ").append(pCommand);
      }
      vErr.append("\n");
      if(pExc != null) vErr.append(pExc);
      vErr.append("\n");
      System.err.println(vErr);
    }
  }

  @Override
  protected void xHandleCommand(II8nCommand pCommand) throws IOException{
    if(fLogCommands){
      StringBuilder vLog = new StringBuilder();
      vLog.append("\n").append("UriSource : ").append(pCommand.getLocalizer().getUriSource()).append(" - Methods : ");I8nUtils.serializeStackMethod(pCommand.getLocalizer().getScanner().getCommandStackMethods(), vLog);
      System.out.println(vLog);
      // The trace needs the command's localizer and its scanner, so a command whose getLocalizer()
      // returns null throws NullPointerException above.
      System.out.print("Command : ");System.out.println(pCommand);
    }
  }

  public boolean isLogCommands(){
    return fLogCommands;
  }

  public void setLogCommands(boolean pLogCommands){
    fLogCommands = pLogCommands;
  }

  public boolean isLogErrors(){
    return fLogErrors;
  }

  public void setLogErrors(boolean pLogErrors){
    fLogErrors = pLogErrors;
  }

  public int getFilterOnErrorStage(){
    return fFilterOnErrorStage;
  }

  public void setFilterOnErrorStage(int pFilterOnErrorStage){
    fFilterOnErrorStage = pFilterOnErrorStage;
  }

}
