package com.velvevo.l10n.handlers;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;

/**
 * Publie le texte de la commande en erreur à la place de sa localisation : son texte naturel si
 * elle a pu être lue, sinon la commande brute telle qu'elle est dans la source.
 */
public class PublishTextOnErrorHandler extends _ChainHandlerBase {

  public PublishTextOnErrorHandler(ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    super(null, pSubCommandErrorHandler);
  }

  @Override
  protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException {
    // With no output nothing is published, but the base class still passes the error to the
    // sub-handler.
    if (pResultOutput == null) return;
    // A parsed command without natural text publishes nothing. The raw source text is used only
    // when the command could not be read.
    if (pCommand != null) {
      if (pCommand.getNaturalText() != null) pResultOutput.append(pCommand.getNaturalText());
    } else {
      pResultOutput.append(pRawCommand);
    }
  }

}
