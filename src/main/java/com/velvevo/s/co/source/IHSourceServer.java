package com.velvevo.s.co.source;

/**
 * Une racine de serveur de donnees.
 */
public interface IHSourceServer {

  /**
   * Server that finds nothing. Every lookup returns IHSourceElem.NULL and refresh does nothing, so
   * it can stand in for null.
   */
  IHSourceServer NULL = new IHSourceServer(){
    public IHSourceElem hFindElemByUri(String pUri) throws Exception {
      return IHSourceElem.NULL;
    }

    public void hRefresh() throws Exception {
    }
  };

  /**
   * Recherche une source existante
   * @param pRelUri Chemin relatif de la source recherche.
   * @return La source trouvee ou IHSourceElem.NULL
   */
  IHSourceElem hFindElemByUri(String pRelUri) throws Exception;

  /**
   * Rafraichi le serveur de donnees.
   * @throws Exception
   */
  void hRefresh() throws Exception ;

}
