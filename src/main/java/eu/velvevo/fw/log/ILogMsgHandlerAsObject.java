package eu.velvevo.fw.log;

/**
 * Récepteur des messages publiés par LogMgr, sous forme d'objet (voir LogMgr.subscribeAsObject).
 */
public interface ILogMsgHandlerAsObject {

  /**
   * Réception d'un message publié.
   * @param pMsg Le message et sa chaine de messages précédents.
   */
  public void handleLogMsgAsObject(ILogMsg pMsg);

}
