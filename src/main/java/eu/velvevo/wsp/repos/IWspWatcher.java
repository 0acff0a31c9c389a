package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

/**
 * Objet de gestion des observations sur les wsps. 
 * L'objectif de cet objet est de proposer une interface et une approche unifiée pour les observations de wsps
 * quelle que soit la manière dont les événements sont stockés.
 */
public interface IWspWatcher {
  /**
   * Exceptions indiquant que l'observation est caduque, et qu'il faut recréer un objet de gestion de surveillance (OOW pour OutOfWatch)
   * On utilise des exceptions préinstanciées sans stacktrace.
   */
  static public final OutOfWatchException OUTOFWATCH_CONNLOST = new OutOfWatchException();
  /**
   * Both preallocated instances share one class and carry no message. Callers can only tell the
   * causes apart by identity (==), not by type.
   */
  static public final OutOfWatchException OUTOFWATCH_WSPLOST = new OutOfWatchException();
  
  /**
   * The constructor of Throwable calls fillInStackTrace, so the shared static instances hold an
   * empty stack rather than the class-loading stack.
   */
  static public class OutOfWatchException extends Exception {
    @Override
    public Throwable fillInStackTrace() {
      // Skipping the stack capture keeps throwing the shared instances cheap and stops them
      // carrying a misleading origin.
      return this;
    }
  }
  
  /**
   * Cursor style: call nextUpdt() first, and read getUri()/getEventType() only after it returned
   * true.
   */
  public interface IDistinctUpdtIterator {
    /**
     * Passe à l'updt suivante
     * @return true s'il y en a encore, false s'il n'y en a plus.
     */
    public boolean nextUpdt();
    /**
     * Retourne l'uri de la source qui a été mise à jour
     */
    public String getUri();
    /**
     * L'événement sur l'uri
     */
    public UriEventType getEventType();
  }
  /**
   * L'identifiant du wsp concerné
   */
  public String getWspCd();
  
  /**
   * Y a-t-il de nouveaux updts
   * @param pUri le filtre facultatif sur des uri
   * @return true si oui
   * @throws OutOfWatchException si l'observation est caduque => recréer le wspWatcher
   */
  public boolean hasNewUpdts(String pUri) throws OutOfWatchException;
  
  /**
   * Décompte des updts, jusqu'à pMaxCount.
   * @param pMaxCount
   * @param pUri
   * @throws OutOfWatchException
   */
  public int countNewUpdts(int pMaxCount, String pUri) throws OutOfWatchException;
  
  /**
   * Renvoie un itérateur sur les URI distinctes mises à jour.
   * @param pUri
   * @param pMaxCount
   * @throws OutOfWatchException
   */
  public IDistinctUpdtIterator getNewDistinctUpdtSet(String pUri, int pMaxCount) throws OutOfWatchException;

}
