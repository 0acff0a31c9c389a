package eu.velvevo.fw.syntax.json;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Writes JSON in a stream and checks call order with a stack of open containers. It throws on a
 * misplaced key or value and inserts commas between members.
 */
public class JsonSerializer implements IJsonSerializer {

  protected Appendable fAppendable;

  protected enum SerialStatus {
    start, key, object, array, closed;
  }

  public static void writeJsChar(char c, Appendable pAppendable) throws IOException {
    switch (c) {
      case '"' :
        pAppendable.append("\\\"");
        return;
      case '\\' :
        pAppendable.append("\\\\");
        return;
      // A newline is written as the escape \n. '\r' is dropped entirely.
      case '\n' :
        pAppendable.append("\\n");
        return;
      case '\r' :
        return;
      case '\t' :
        pAppendable.append("\\t");
        return;
      default :
        if (c < ' ') {
          // Autres caractères de contrôle : interdits bruts dans une chaîne json.
          pAppendable.append(String.format("\\u%04x", (int) c));
          return;
        }
        pAppendable.append(c);
        return;
    }
  }

  public static boolean isEscapingNeeded(char c) throws IOException {
    switch (c) {
      case '"' :
      case '\\' :
      case '/' :
      case '\n' :
      case '\r' :
      case '\t' :
        return true;
      default :
        return false;
    }
  }

  public static void writeJsString(CharSequence pChar, Appendable pAppendable) throws IOException {
    for (int i = 0; i < pChar.length(); i++) {
      writeJsChar(pChar.charAt(i), pAppendable);
    }
  }

  public static void writeQuotedJsString(CharSequence pChar, Appendable pAppendable) throws IOException {
    pAppendable.append('"');
    for (int i = 0; i < pChar.length(); i++) {
      writeJsChar(pChar.charAt(i), pAppendable);
    }
    pAppendable.append('"');

  }

  public static void writeJsKey(CharSequence pKey, Appendable pAppendable) throws IOException {
    writeQuotedJsString(pKey, pAppendable);
  }

  protected SerialStatus fCurrentStatus = SerialStatus.start;
  /**
   * Slot 0 is never filled. An offset of 0 means no container is open, and the stack doubles when
   * full.
   */
  protected SerialStatus[] fStackStatus = new SerialStatus[10];
  protected int fStackStatusOffset = 0;
  protected boolean fNeedComma = false;

  public JsonSerializer(Appendable pAppendable) {
    fAppendable = pAppendable;
  }

  public JsonSerializer() {
    this(new StringBuilder());
  }

  /**
   * Json d'un objet java : Map, collection, IJsonisable... (voir {@link #val(Object)}).
   */
  public static String stringify(Object pVal) throws Exception {
    StringBuilder vBuf = new StringBuilder();
    new JsonSerializer(vBuf).val(pVal);
    return vBuf.toString();
  }

  public Appendable getAppendable() {
    return fAppendable;
  }

  public JsonSerializer valWrittenExternally() throws Exception {
    if (fCurrentStatus == SerialStatus.array) {
      // La valeur est déjà écrite, seule la virgule avant le membre suivant reste due.
      fNeedComma = true;
    } else {
      setContextForVal();
    }
    return this;
  }

  /**
   * In an array, or after a key, this falls through to the '{' once any pending comma is written.
   * The top level accepts only an object or an array.
   */
  public JsonSerializer startObject() throws Exception {
    switch (fCurrentStatus) {
      case array :
      case key :
        if (fNeedComma) {
          fAppendable.append(',');
          fNeedComma = false;
        }
      case start :
        fAppendable.append('{');
        break;
      case object :
        throw new Exception("JsonAppendable need key before.");
      case closed :
        throw new Exception("JsonAppendable closed");
    }
    pushStatus(SerialStatus.object);
    return this;
  }

  public JsonSerializer startArray() throws Exception {
    switch (fCurrentStatus) {
      case array :
        if (fNeedComma) {
          fAppendable.append(',');
        }
      // After key() the comma flag is already false, so no comma is needed here.
      case key :
      case start :
        fAppendable.append('[');
        break;
      case object :
        throw new Exception("JsonAppendable need key before.");
      case closed :
        throw new Exception("JsonAppendable closed");
    }
    pushStatus(SerialStatus.array);
    return this;
  }

  /**
   * Allowed only when the current status is object, so a key still waiting for its value makes
   * this throw.
   */
  public JsonSerializer endObject() throws Exception {
    switch (fCurrentStatus) {
      case key :
        throw new Exception("JsonAppendable need value after key.");
      case array :
        throw new Exception("JsonAppendable can't close object in current array.");
      case start :
        throw new Exception("JsonAppendable can't close object just after start.");
      case closed :
        throw new Exception("JsonAppendable closed");
      default :
        fAppendable.append('}');
        popStatus();
        return this;
    }
  }

  public JsonSerializer endArray() throws Exception {
    switch (fCurrentStatus) {
      case key :
        throw new Exception("JsonAppendable need value after key.");
      case start :
        throw new Exception("JsonAppendable can't close array just after start.");
      case object :
        throw new Exception("JsonAppendable can't close array in current object.");
      case closed :
        throw new Exception("JsonAppendable closed");
      default :
        fAppendable.append(']');
        popStatus();
        return this;
    }
  }

  /**
   * Allowed only inside an object. A comma goes before every key except the first, then "key": is
   * written and the status stays key until a value or container follows.
   */
  public JsonSerializer key(CharSequence pKey) throws Exception {
    switch (fCurrentStatus) {
      case key :
        throw new Exception("JsonAppendable can't write key after key.");
      case array :
        throw new Exception("JsonAppendable can't write key in an array.");
      case start :
        throw new Exception("JsonAppendable can't write key just after start.");
      case closed :
        throw new Exception("JsonAppendable closed");
      default :
        if (fNeedComma) {
          fAppendable.append(',');
          fNeedComma = false;
        }
        writeJsKey(pKey, fAppendable);
        fAppendable.append(':');
        fCurrentStatus = SerialStatus.key;
        return this;
    }
  }

  public JsonSerializer valString(Object pVal) throws Exception {
    setContextForVal();
    if (pVal == null) {
      // Null becomes an empty string here, whereas valStringOrNull writes null.
      fAppendable.append("\"\"");
    } else {
      writeQuotedJsString(pVal.toString(), fAppendable);
    }

    return this;
  }

  public JsonSerializer valStringOrNull(Object pVal) throws Exception {
    setContextForVal();
    if (pVal == null) {
      fAppendable.append("null");
    } else {
      writeQuotedJsString(pVal.toString(), fAppendable);
    }

    return this;
  }

  public JsonSerializer valNull() throws Exception {
    setContextForVal();
    fAppendable.append("null");
    return this;
  }

  public JsonSerializer valBoolean(boolean pVal) throws Exception {
    setContextForVal();
    fAppendable.append(pVal ? "true" : "false");
    return this;
  }

  public JsonSerializer valNumber(double pVal) throws Exception {
    setContextForVal();
    fAppendable.append(Double.toString(pVal));
    return this;
  }

  public JsonSerializer valNumber(int pVal) throws Exception {
    setContextForVal();
    // The int goes through Double.toString, so 3 is written as 3.0.
    fAppendable.append(Double.toString(pVal));
    return this;
  }

  public JsonSerializer valNumber(Number pVal) throws Exception {
    setContextForVal();
    fAppendable.append(pVal.toString());
    return this;
  }

  public JsonSerializer valArray(Iterable<?> pVals) throws Exception {
    startArray();
    for (Object vItem : pVals) {
      val(vItem);
    }
    return endArray();
  }

  public JsonSerializer valArray(Object[] pVals) throws Exception {
    return valArray(Arrays.asList(pVals));
  }

  public JsonSerializer valObject(Map<String, ?> pObj) throws Exception {
    startObject();
    for (Map.Entry<String, ?> vEntry : pObj.entrySet()) {
      key(vEntry.getKey());
      val(vEntry.getValue());
    }
    return endObject();
  }

  @SuppressWarnings("unchecked")
  public JsonSerializer val(Object pVal) throws Exception {
    if (pVal == null) {
      valNull();
    } else if (pVal instanceof IJsonisable) {
      ((IJsonisable) pVal).writeJson(this);
    } else if (pVal instanceof Boolean) {
      valBoolean((Boolean) pVal);
    } else if (pVal instanceof Number) {
      valNumber((Number) pVal);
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
   * After a key, this restores the enclosing object's status and flags a comma for the next
   * member. In an array, it writes a comma before every element except the first.
   */
  protected void setContextForVal() throws Exception {
    switch (fCurrentStatus) {
      case key :
        fCurrentStatus = fStackStatus[fStackStatusOffset];
        if (!fNeedComma) {
          fNeedComma = true;
        }
        return;
      case array :
        if (fNeedComma) {
          fAppendable.append(',');
        } else {
          fNeedComma = true;
        }
        return;
      case start :
        throw new Exception("JsonAppendable can't write value just after start.");
      case object :
        throw new Exception("JsonAppendable can't write value before key object.");
      case closed :
        throw new Exception("JsonAppendable closed");
    }
  }

  protected void popStatus() throws Exception {
    fStackStatusOffset--;
    // Closing the outermost container switches to closed, and every later call then throws.
    if (fStackStatusOffset <= 0) {
      fCurrentStatus = SerialStatus.closed;
    } else {
      fCurrentStatus = fStackStatus[fStackStatusOffset];
      // The container just closed counts as a member of its parent, so the next sibling needs a
      // comma.
      fNeedComma = true;
    }
  }

  protected void pushStatus(SerialStatus pStatus) throws Exception {
    fStackStatusOffset++;
    // When the offset reaches the array length, the stack doubles, for example from 10 to 20.
    if (fStackStatus.length == fStackStatusOffset) {
      SerialStatus[] newStack = new SerialStatus[fStackStatusOffset * 2];
      System.arraycopy(fStackStatus, 0, newStack, 0, fStackStatusOffset);
      fStackStatus = newStack;
    }
    fStackStatus[fStackStatusOffset] = pStatus;
    fCurrentStatus = pStatus;
    // A new container starts with no comma owed.
    fNeedComma = false;
  }

}
