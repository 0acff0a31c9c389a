package com.velvevo.s.fw.log;

/**
 * Lecteur de messages sous forme d'objet : souscrit auprès de HLogMgr.hSubscribeObject, il reçoit chaque message
 * publié.
 */
public interface IHLogReaderObject {

  /**
   * Réception d'un message publié.
   * @param pMessage Le message et sa chaine de dépendance.
   */
  public void hReadObject(IHLogMessage pMessage);

}
