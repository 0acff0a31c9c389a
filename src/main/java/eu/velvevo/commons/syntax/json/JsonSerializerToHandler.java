package eu.velvevo.commons.syntax.json;

import eu.velvevo.fw.syntax.cdm.ICdmHandler;
import eu.velvevo.fw.syntax.json.IJsonisable;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Map;

/**
 * Serializer json qui, au lieu d'écrire du texte, transmet la structure à un {@link ICdmHandler} :
 * chaque objet ou tableau devient un startObject/endObject ou startArray/endArray nommé par sa clé
 * (nom vide dans un tableau ou à la racine), chaque valeur simple une propriété texte. Une valeur null
 * est omise, comme dans le CDM.
 */
public class JsonSerializerToHandler implements IJsonSerializer {

  protected ICdmHandler fHandler;

  /** Clé en attente de sa valeur, "" hors d'un objet. */
  protected CharSequence fPendingKey = "";

  /** Noms des objets et tableaux ouverts, pour les transmettre à leur fermeture. */
  protected List<CharSequence> fOpenNames = new ArrayList<CharSequence>();
  /**
   * Same indexes as fOpenNames. It tells an object from an array, so a close of the wrong kind
   * throws.
   */
  protected List<Boolean> fOpenIsArray = new ArrayList<Boolean>();

  /** Json écrit directement par l'appelant (voir {@link #valWrittenExternally()}). */
  protected StringBuilder fExternal;

  public JsonSerializerToHandler(ICdmHandler pHandler) {
    fHandler = pHandler;
  }

  public JsonSerializerToHandler startObject() {
    // Takes and clears the pending key, so the next member needs its own key call. In an array or
    // at the root the name is "".
    CharSequence vName = xTakeKey();
    xPush(vName, false);
    xCall(() -> fHandler.startObject(vName));
    return this;
  }

  public JsonSerializerToHandler endObject() {
    CharSequence vName = xPop(false);
    xCall(() -> fHandler.endObject(vName));
    return this;
  }

  public JsonSerializerToHandler startArray() {
    CharSequence vName = xTakeKey();
    xPush(vName, true);
    xCall(() -> fHandler.startArray(vName));
    return this;
  }

  public JsonSerializerToHandler endArray() {
    CharSequence vName = xPop(true);
    xCall(() -> fHandler.endArray(vName));
    return this;
  }

  public JsonSerializerToHandler key(CharSequence pKey) {
    // A key is only valid directly inside an object: key() right after startArray() throws.
    if (fOpenIsArray.isEmpty() || fOpenIsArray.get(fOpenIsArray.size() - 1)) {
      throw new IllegalStateException("JsonSerializerToHandler can write a key only in an object.");
    }
    fPendingKey = pKey;
    return this;
  }

  public JsonSerializerToHandler valString(Object pVal) {
    CharSequence vKey = xTakeKey();
    // A null value becomes an empty string here, whereas valStringOrNull omits the member.
    xCall(() -> fHandler.property(vKey, pVal == null ? "" : pVal.toString()));
    return this;
  }

  /** Une valeur null est omise : sa clé n'est pas transmise. */
  public JsonSerializerToHandler valNull() {
    xTakeKey();
    return this;
  }

  public JsonSerializerToHandler valStringOrNull(Object pVal) {
    return pVal == null ? valNull() : valString(pVal);
  }

  public JsonSerializerToHandler valBoolean(boolean pVal) {
    // Booleans and numbers reach the handler as text through val: true becomes "true", 2.5 becomes
    // "2.5".
    return val(Boolean.valueOf(pVal));
  }

  public JsonSerializerToHandler valNumber(double pVal) {
    return val(Double.valueOf(pVal));
  }

  public JsonSerializerToHandler valNumber(int pVal) {
    return val(Integer.valueOf(pVal));
  }

  public JsonSerializerToHandler valNumber(Number pVal) {
    return val(pVal);
  }

  public JsonSerializerToHandler valArray(Iterable<?> pVals) {
    startArray();
    for (Object vItem : pVals) {
      val(vItem);
    }
    return endArray();
  }

  public JsonSerializerToHandler valArray(Object[] pVals) {
    return valArray(Arrays.asList(pVals));
  }

  public JsonSerializerToHandler valObject(Map<String, ?> pObj) {
    startObject();
    for (Map.Entry<String, ?> vEntry : pObj.entrySet()) {
      key(vEntry.getKey());
      val(vEntry.getValue());
    }
    return endObject();
  }

  @SuppressWarnings("unchecked")
  public JsonSerializerToHandler val(Object pVal) {
    if (pVal == null) {
      valNull();
    } else if (pVal instanceof IJsonisable) {
      // An IJsonisable writes itself into this serializer; its checked exceptions are tunneled.
      xCall(() -> ((IJsonisable) pVal).writeJson(this));
    } else if (pVal instanceof Map) {
      valObject((Map<String, ?>) pVal);
    } else if (pVal instanceof Iterable) {
      valArray((Iterable<?>) pVal);
    } else {
      valString(pVal);
    }
    return this;
  }

  /**
   * Tampon où l'appelant écrit une valeur json déjà sérialisée ; {@link #valWrittenExternally()} la
   * relit et la transmet au handler.
   */
  public Appendable getAppendable() {
    if (fExternal == null) {
      fExternal = new StringBuilder();
    }
    return fExternal;
  }

  public JsonSerializerToHandler valWrittenExternally() {
    if (fExternal == null || fExternal.length() == 0) {
      throw new IllegalStateException("JsonSerializerToHandler : no json written in getAppendable().");
    }
    String vJson = fExternal.toString();
    // Emptied before parsing, so the buffer is ready for the next external value even if this one
    // fails.
    fExternal.setLength(0);
    // The text is parsed into Map and List values and replayed as handler events under the pending
    // key.
    xCall(() -> val(new JsonParser().parseValue(vJson)));
    return this;
  }

  protected CharSequence xTakeKey() {
    CharSequence vKey = fPendingKey;
    // Reset to "", so each key is used by exactly one value.
    fPendingKey = "";
    return vKey;
  }

  protected void xPush(CharSequence pName, boolean pIsArray) {
    fOpenNames.add(pName);
    fOpenIsArray.add(pIsArray);
  }

  protected CharSequence xPop(boolean pIsArray) {
    int vLast = fOpenIsArray.size() - 1;
    if (vLast < 0 || fOpenIsArray.get(vLast) != pIsArray) {
      throw new IllegalStateException("JsonSerializerToHandler can't close " + (pIsArray ? "array" : "object") + " here.");
    }
    fOpenIsArray.remove(vLast);
    // Drops a key that was given no value before the close.
    fPendingKey = "";
    return fOpenNames.remove(vLast);
  }

  protected interface ICall {
    void call() throws Exception;
  }

  /**
   * Appel au handler : une exception contrôlée y devient non contrôlée, le serializer n'en déclarant
   * pas.
   */
  protected void xCall(ICall pCall) {
    try {
      pCall.call();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
}
