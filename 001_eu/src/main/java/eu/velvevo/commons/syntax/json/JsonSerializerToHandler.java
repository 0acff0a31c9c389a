package eu.velvevo.commons.syntax.json;

import eu.velvevo.fw.syntax.cdm.ICdmHandler;
import eu.velvevo.fw.syntax.json.IJsonisable;

import java.util.ArrayList;
import java.util.List;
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
  protected List<Boolean> fOpenIsArray = new ArrayList<Boolean>();

  /** Json écrit directement par l'appelant (voir {@link #valWrittenExternally()}). */
  protected StringBuilder fExternal;

  public JsonSerializerToHandler(ICdmHandler pHandler) {
    fHandler = pHandler;
  }

  public JsonSerializerToHandler startObject() throws Exception {
    CharSequence vName = xTakeKey();
    xPush(vName, false);
    fHandler.startObject(vName);
    return this;
  }

  public JsonSerializerToHandler endObject() throws Exception {
    fHandler.endObject(xPop(false));
    return this;
  }

  public JsonSerializerToHandler startArray() throws Exception {
    CharSequence vName = xTakeKey();
    xPush(vName, true);
    fHandler.startArray(vName);
    return this;
  }

  public JsonSerializerToHandler endArray() throws Exception {
    fHandler.endArray(xPop(true));
    return this;
  }

  public JsonSerializerToHandler key(CharSequence pKey) throws Exception {
    if (fOpenIsArray.isEmpty() || fOpenIsArray.get(fOpenIsArray.size() - 1)) {
      throw new Exception("JsonSerializerToHandler can write a key only in an object.");
    }
    fPendingKey = pKey;
    return this;
  }

  public JsonSerializerToHandler valString(Object pVal) throws Exception {
    fHandler.property(xTakeKey(), pVal == null ? "" : pVal.toString());
    return this;
  }

  public JsonSerializerToHandler val(Object pVal) throws Exception {
    if (pVal == null) {
      xTakeKey();
    } else if (pVal instanceof IJsonisable) {
      ((IJsonisable) pVal).writeJson(this);
    } else if (pVal instanceof Map) {
      startObject();
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pVal).entrySet()) {
        key(String.valueOf(vEntry.getKey()));
        val(vEntry.getValue());
      }
      endObject();
    } else if (pVal instanceof Iterable) {
      startArray();
      for (Object vItem : (Iterable<?>) pVal) {
        val(vItem);
      }
      endArray();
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

  public JsonSerializerToHandler valWrittenExternally() throws Exception {
    if (fExternal == null || fExternal.length() == 0) {
      throw new Exception("JsonSerializerToHandler : no json written in getAppendable().");
    }
    String vJson = fExternal.toString();
    fExternal.setLength(0);
    val(new JsonParser().parseValue(vJson));
    return this;
  }

  protected CharSequence xTakeKey() {
    CharSequence vKey = fPendingKey;
    fPendingKey = "";
    return vKey;
  }

  protected void xPush(CharSequence pName, boolean pIsArray) {
    fOpenNames.add(pName);
    fOpenIsArray.add(pIsArray);
  }

  protected CharSequence xPop(boolean pIsArray) throws Exception {
    int vLast = fOpenIsArray.size() - 1;
    if (vLast < 0 || fOpenIsArray.get(vLast) != pIsArray) {
      throw new Exception("JsonSerializerToHandler can't close " + (pIsArray ? "array" : "object") + " here.");
    }
    fOpenIsArray.remove(vLast);
    fPendingKey = "";
    return fOpenNames.remove(vLast);
  }
}
