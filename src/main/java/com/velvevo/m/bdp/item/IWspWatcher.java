package com.velvevo.m.bdp.item;

/**
 * Surveillance des mises à jour d'un workspace : chaque surveillant retient où il en est de
 * l'historique des mises à jour du workspace et donne celles survenues depuis sa dernière visite.
 */
public interface IWspWatcher {

  /**
   * La surveillance est caduque (l'historique ne remonte plus jusqu'à la dernière visite) : il faut
   * recréer un surveillant.
   */
  public static final OutOfWatchException OUTOFWATCH_CONNLOST = new OutOfWatchException();

  /**
   * Le workspace surveillé n'existe plus.
   */
  public static final OutOfWatchException OUTOFWATCH_WSPLOST = new OutOfWatchException();

  /**
   * Exceptions préinstanciées, sans pile d'appel : on les distingue par identité.
   */
  public static class OutOfWatchException extends Exception {
    /**
     * Without this override, each shared constant would carry the trace of its creation at class
     * initialisation rather than of any throw site.
     */
    @Override
    public Throwable fillInStackTrace() {
      return this;
    }
  }

  /**
   * Parcours des uris mises à jour, une fois chacune : nextUpdt() d'abord, puis getUri() et
   * getUpdtType().
   */
  public interface IDistinctUpdtIterator {

    /**
     * Passe à la mise à jour suivante.
     * @return false s'il n'y en a plus.
     */
    public boolean nextUpdt();

    /**
     * Uri of the current update, valid only after nextUpdt() has returned true.
     */
    public String getUri();

    /**
     * 1 : item mis à jour, 2 : item supprimé, 3 : status de l'item modifié.
     */
    public byte getUpdtType();
  }

  /**
   * Code of the watched workspace.
   */
  public String getWspCd();

  /**
   * Y a-t-il des mises à jour depuis la dernière visite, hors celles du client pIdClientToExclude ?
   */
  public boolean hasNewUpdts(int pIdClientToExclude) throws OutOfWatchException;

  /**
   * Les uris mises à jour depuis la dernière visite, hors celles du client pIdClientToExclude (-1 :
   * aucun client exclu), en lisant au plus pMaxEntries entrées de l'historique.
   */
  public IDistinctUpdtIterator getNewDistinctUpdtSet(int pIdClientToExclude, int pMaxEntries) throws OutOfWatchException;
}
