package com.velvevo.i8n.handlers;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.ILocalizer;

import java.io.IOException;

/**
 * Maillon d'une chaîne de handlers : il traite la commande ou l'erreur (xHandleCommand,
 * xHandleCommandError) puis la passe aux handlers qu'il encapsule.
 */
public abstract class _ChainHandlerBase implements ILocalizer.ILocalizerHandler, ILocalizer.ICommandErrorHandler {

  protected ILocalizer.ILocalizerHandler fSubLocalizerHandler;

  protected ILocalizer.ICommandErrorHandler fSubCommandErrorHandler;

  /**
   * Without sub handlers, this link ends the chain.
   */
  public _ChainHandlerBase() {
  }

  /**
   * Either argument may be null; the chain then ends at this link for that kind of call.
   */
  public _ChainHandlerBase(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    fSubLocalizerHandler = pSubLocalizerHandler;
    fSubCommandErrorHandler = pSubCommandErrorHandler;
  }

  @Override
  public void handleCommand(II8nCommand pCommand) throws IOException {
    // This link acts first, so the sub handler sees any change made to the command. An exception
    // stops the chain.
    xHandleCommand(pCommand);
    if (fSubLocalizerHandler != null) fSubLocalizerHandler.handleCommand(pCommand);
  }

  @Override
  public void handleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, II8nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException {
    // Both handlers receive the same pResultOutput, this link first.
    xHandleCommandError(pLocalizer, pRawCommand, pCommand, pStage, pExc, pResultOutput);
    if (fSubCommandErrorHandler != null) fSubCommandErrorHandler.handleCommandError(pLocalizer, pRawCommand, pCommand, pStage, pExc, pResultOutput);
  }

  /** Traitement propre au maillon ; par défaut il ne fait que passer la commande. */
  protected void xHandleCommand(II8nCommand pCommand) throws IOException {
    // Rien à ce maillon : handleCommand passe la commande aux handlers encapsulés.
  }

  /** Traitement propre au maillon ; par défaut il ne fait que passer l'erreur. */
  protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, II8nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException {
    // Rien à ce maillon : handleCommandError passe l'erreur aux handlers encapsulés.
  }
}
