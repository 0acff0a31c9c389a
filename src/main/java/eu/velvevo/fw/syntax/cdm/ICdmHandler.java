package eu.velvevo.fw.syntax.cdm;

/**
 * Interface à implémenter pour les parseurs de CDM
 */

public interface  ICdmHandler {

  /**
   * Une propriété nom valeur.
   * La valeur peut être vide.
   */
  public  void property(CharSequence pName, CharSequence pValue) throws Exception;
  /** Démarre un object, une sous structure nommée.
   */
  public  void startObject(CharSequence pName) throws Exception;
  /** Termine l'object en cours.
   */
  public  void endObject(CharSequence pName) throws Exception;
  /** Démarre un tableau de sous structures similaires.
   */
  public  void startArray(CharSequence pName) throws Exception;
  /** Termine le tableau en cours.
   */
  public  void endArray(CharSequence pName) throws Exception;

}
