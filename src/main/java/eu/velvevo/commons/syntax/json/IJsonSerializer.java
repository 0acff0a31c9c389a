package eu.velvevo.commons.syntax.json;

import java.util.Map;

/**
 * Ecriture séquentielle d'une valeur json : un objet ou un tableau, ses clés et ses valeurs.
 * Chaque méthode retourne le serializer pour chaîner les appels : <code>key("a").valString("x")</code>.
 */
public interface IJsonSerializer {

  /**
   * Each startObject or startArray must be closed by the matching end call, innermost first.
   */
  IJsonSerializer startObject();

  IJsonSerializer endObject();

  IJsonSerializer startArray();

  IJsonSerializer endArray();

  /**
   * Clé du prochain membre de l'objet courant, suivie d'une valeur ou d'un objet ou tableau.
   */
  IJsonSerializer key(CharSequence pKey);

  /** Chaîne, vide si pVal est null. */
  IJsonSerializer valString(Object pVal);

  /** Chaîne, ou null json si pVal est null. */
  IJsonSerializer valStringOrNull(Object pVal);

  /**
   * Some implementations omit the member instead of writing null, for example
   * JsonSerializerToHandler.
   */
  IJsonSerializer valNull();

  IJsonSerializer valBoolean(boolean pVal);

  /**
   * With a literal int, Java picks the int overload rather than this one.
   */
  IJsonSerializer valNumber(double pVal);

  IJsonSerializer valNumber(int pVal);

  IJsonSerializer valNumber(Number pVal);

  /** Tableau des valeurs de pVals, chacune écrite par {@link #val(Object)}. */
  IJsonSerializer valArray(Iterable<?> pVals);

  /**
   * Same as the Iterable form, one element at a time.
   */
  IJsonSerializer valArray(Object[] pVals);

  /** Objet reprenant les entrées de pObj, chaque valeur écrite par {@link #val(Object)}. */
  IJsonSerializer valObject(Map<String, ?> pObj);

  /**
   * Valeur typée selon l'objet : null, booléen, nombre, objet IJsonisable, Map, collection ou chaîne.
   */
  IJsonSerializer val(Object pVal);

  /**
   * Sortie du serializer, pour y écrire directement une valeur json déjà sérialisée, suivi d'un appel à
   * {@link #valWrittenExternally()}.
   */
  Appendable getAppendable();

  /**
   * Déclare écrite la valeur ajoutée directement dans {@link #getAppendable()}.
   */
  IJsonSerializer valWrittenExternally();
}
