package com.velvevo.i8n.handlers;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.ILocalizer;

import java.io.IOException;

/**
 * Publie le texte de la commande en cours d'analyse en cas d'erreur de publication.Première utilisation : pouvoir formater les messages d'erreurs
 * et/ou les rendre visible par l'utilisateur final. Une ouverture permet de publier le texte de la commande au lieu de la commande.
 */
public class PublishTextOnErrorHandler extends _ChainHandlerBase{
  protected String fPrefix = null;
  protected String fSuffix = null;
  /**
   * Same stage bit mask as in LogHandler; 1023 admits every stage whose bit lies in the low ten
   * bits.
   */
  protected int     fFilterOnErrorStage = 1023;


  public PublishTextOnErrorHandler(){}

  public PublishTextOnErrorHandler(ILocalizer.ICommandErrorHandler pSubCommandErrorHandler){
    super(null, pSubCommandErrorHandler);
  }

  @Override
  protected void xHandleCommandError(ILocalizer pLocalizer, StringBuilder pRawCommand, II8nCommand pCommand, ILocalizer.Stage pStage, Exception pExc, Appendable pResultOutput) throws IOException{
    // With no output to write to there is nothing to publish.
    if(pResultOutput == null) return;
    if((fFilterOnErrorStage & pStage.getBit())!= 0){
      //La commande est bonne ?
      if(pCommand != null){
        // A parsed command with null natural text publishes nothing at all, not even prefix or
        // suffix.
        final CharSequence vText = pCommand.getNaturalText();
        //Le texte de la commande est bon (il ne provient pas d'une erreur) ?
        if(vText!= null){
          if(fPrefix != null) pResultOutput.append(fPrefix);
          pResultOutput.append(pCommand.getNaturalText());
          if(fSuffix != null) pResultOutput.append(fSuffix);
        }
      }else{
        if(fPrefix != null) pResultOutput.append(fPrefix);
        // When parsing failed, the raw command text is published between the prefix and suffix.
        pResultOutput.append(pRawCommand);
        if(fSuffix != null) pResultOutput.append(fSuffix);
      }
    }
  }

  public String getPrefix(){
    return fPrefix;
  }

  public void setPrefix(String pPrefix){
    fPrefix = pPrefix;
  }

  public String getSuffix(){
    return fSuffix;
  }

  public void setSuffix(String pSuffix){
    fSuffix = pSuffix;
  }

  public int getFilterOnErrorStage(){
    return fFilterOnErrorStage;
  }

  public void setFilterOnErrorStage(int pFilterOnErrorStage){
    fFilterOnErrorStage = pFilterOnErrorStage;
  }
}
