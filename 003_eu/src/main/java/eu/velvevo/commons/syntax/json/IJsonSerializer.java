package eu.velvevo.commons.syntax.json;

import java.util.Map;

/**
 * Ecriture séquentielle d'une valeur json : un objet ou un tableau, ses clés et ses valeurs.
 * Chaque méthode retourne le serializer pour chaîner les appels : <code>key("a").valString("x")</code>.
 */
public interface IJsonSerializer {

  IJsonSerializer startObject() throws Exception;

  IJsonSerializer endObject() throws Exception;

  IJsonSerializer startArray() throws Exception;

  IJsonSerializer endArray() throws Exception;

  /**
   * Clé du prochain membre de l'objet courant, suivie d'une valeur ou d'un objet ou tableau.
   */
  IJsonSerializer key(CharSequence pKey) throws Exception;

  /** Chaîne, vide si pVal est null. */
  IJsonSerializer valString(Object pVal) throws Exception;

  /** Chaîne, ou null json si pVal est null. */
  IJsonSerializer valStringOrNull(Object pVal) throws Exception;

  IJsonSerializer valNull() throws Exception;

  IJsonSerializer valBoolean(boolean pVal) throws Exception;

  IJsonSerializer valNumber(double pVal) throws Exception;

  IJsonSerializer valNumber(int pVal) throws Exception;

  IJsonSerializer valNumber(Number pVal) throws Exception;

  /** Tableau des valeurs de pVals, chacune écrite par {@link #val(Object)}. */
  IJsonSerializer valArray(Iterable<?> pVals) throws Exception;

  IJsonSerializer valArray(Object[] pVals) throws Exception;

  /** Objet reprenant les entrées de pObj, chaque valeur écrite par {@link #val(Object)}. */
  IJsonSerializer valObject(Map<String, ?> pObj) throws Exception;

  /**
   * Valeur typée selon l'objet : null, booléen, nombre, objet IJsonisable, Map, collection ou chaîne.
   */
  IJsonSerializer val(Object pVal) throws Exception;

  /**
   * Sortie du serializer, pour y écrire directement une valeur json déjà sérialisée, suivi d'un appel à
   * {@link #valWrittenExternally()}.
   */
  Appendable getAppendable();

  /**
   * Déclare écrite la valeur ajoutée directement dans {@link #getAppendable()}.
   */
  IJsonSerializer valWrittenExternally() throws Exception;
}
