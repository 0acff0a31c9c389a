package com.velvevo.s.fw.log;

/**
 * Lecteur de messages sous forme de texte : souscrit auprès de HLogMgr.hSubscribeString, il reçoit la représentation
 * texte (IHLogMessage.hGetString()) de chaque message publié.
 */
public interface IHLogReaderString {

  /**
   * Réception d'un message publié.
   * @param pText Le texte du message et de sa chaine de dépendance.
   */
  public void hReadString(String pText);

}
