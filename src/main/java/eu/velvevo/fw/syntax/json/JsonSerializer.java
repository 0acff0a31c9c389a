/*
 * Writes JSON text straight to an Appendable through a state machine. fCurrentStatus marks the
 * start, an object awaiting a key, the point just after a key, an array, or closed, and every
 * start, end, key and value call checks it and throws IllegalStateException when calls come in a
 * wrong order. Opening a container pushes its status on fStackStatus, and closing pops back, so
 * closing the first container closes the writer. fNeedComma says whether a comma is due before the
 * next member, and val sends any Java value to the typed writers.
 */
package eu.velvevo.fw.syntax.json;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import eu.velvevo.fw.util.lang.TunneledException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;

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

  /**
   * Returns true only for quote, backslash, slash, newline, carriage return and tab; other control
   * chars return false.
   */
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

  /**
   * Escapes each char but adds no quotes, so the caller must supply them; an empty sequence writes
   * nothing.
   */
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

  /**
   * The key status is transient: key() sets it and it is never pushed, so the stack still holds
   * object beneath it.
   */
  protected SerialStatus fCurrentStatus = SerialStatus.start;
  /**
   * Index 0 stays unused: pushStatus increments before storing, so the root container sits at
   * index 1.
   */
  protected SerialStatus[] fStackStatus = new SerialStatus[10];
  protected int fStackStatusOffset = 0;
  /**
   * True once the current container holds a member, so the next member needs a leading comma.
   */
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

  public JsonSerializer valWrittenExternally() {
    if (fCurrentStatus == SerialStatus.array) {
      // La valeur est déjà écrite, seule la virgule avant le membre suivant reste due.
      fNeedComma = true;
    } else {
      // Outside an array, setContextForVal applies: after a key it returns to the object; start,
      // object and closed throw.
      setContextForVal();
    }
    return this;
  }

  public JsonSerializer startObject() {
    switch (fCurrentStatus) {
      case array :
      case key :
        // In key status fNeedComma is always false because key() cleared it, so only an array
        // member after the first writes a comma; both cases fall through to the brace.
        if (fNeedComma) {
          xAppend(',');
          fNeedComma = false;
        }
      case start :
        xAppend('{');
        break;
      case object :
        throw new IllegalStateException("JsonAppendable need key before.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
    }
    pushStatus(SerialStatus.object);
    return this;
  }

  public JsonSerializer startArray() {
    switch (fCurrentStatus) {
      case array :
        // The comma is written here but not cleared; pushStatus clears fNeedComma, and popStatus
        // sets it again when this array ends.
        if (fNeedComma) {
          xAppend(',');
        }
      case key :
      case start :
        xAppend('[');
        break;
      case object :
        throw new IllegalStateException("JsonAppendable need key before.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
    }
    pushStatus(SerialStatus.array);
    return this;
  }

  public JsonSerializer endObject() {
    switch (fCurrentStatus) {
      case key :
        throw new IllegalStateException("JsonAppendable need value after key.");
      case array :
        throw new IllegalStateException("JsonAppendable can't close object in current array.");
      case start :
        throw new IllegalStateException("JsonAppendable can't close object just after start.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
      default :
        xAppend('}');
        popStatus();
        return this;
    }
  }

  public JsonSerializer endArray() {
    switch (fCurrentStatus) {
      case key :
        throw new IllegalStateException("JsonAppendable need value after key.");
      case start :
        throw new IllegalStateException("JsonAppendable can't close array just after start.");
      case object :
        throw new IllegalStateException("JsonAppendable can't close array in current object.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
      default :
        xAppend(']');
        popStatus();
        return this;
    }
  }

  public JsonSerializer key(CharSequence pKey) {
    switch (fCurrentStatus) {
      case key :
        throw new IllegalStateException("JsonAppendable can't write key after key.");
      case array :
        throw new IllegalStateException("JsonAppendable can't write key in an array.");
      case start :
        throw new IllegalStateException("JsonAppendable can't write key just after start.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
      default :
        // fNeedComma is true after a value or a closed nested container, so every key after the
        // first gets a comma, e.g. {"a":1,"b":2}.
        if (fNeedComma) {
          xAppend(',');
          fNeedComma = false;
        }
        xAppendQuoted(pKey);
        xAppend(':');
        fCurrentStatus = SerialStatus.key;
        return this;
    }
  }

  public JsonSerializer valString(Object pVal) {
    setContextForVal();
    if (pVal == null) {
      // A null is written as an empty string, not as null as in valStringOrNull; other objects go
      // through toString.
      xAppend("\"\"");
    } else {
      xAppendQuoted(pVal.toString());
    }

    return this;
  }

  public JsonSerializer valStringOrNull(Object pVal) {
    setContextForVal();
    if (pVal == null) {
      xAppend("null");
    } else {
      xAppendQuoted(pVal.toString());
    }

    return this;
  }

  public JsonSerializer valNull() {
    setContextForVal();
    xAppend("null");
    return this;
  }

  public JsonSerializer valBoolean(boolean pVal) {
    setContextForVal();
    xAppend(pVal ? "true" : "false");
    return this;
  }

  public JsonSerializer valNumber(double pVal) {
    setContextForVal();
    // Double.toString keeps a fraction or exponent, e.g. 3 gives 3.0 and 1e10 gives 1.0E10.
    xAppend(Double.toString(pVal));
    return this;
  }

  public JsonSerializer valNumber(int pVal) {
    setContextForVal();
    // The int goes through Integer.toString, so 3 is written as 3.
    xAppend(Integer.toString(pVal));
    return this;
  }

  public JsonSerializer valNumber(Number pVal) {
    setContextForVal();
    // The Number's own toString decides the text, e.g. a Long 5 gives 5 and a Double 5 gives 5.0.
    xAppend(pVal.toString());
    return this;
  }

  public JsonSerializer valArray(Iterable<?> pVals) {
    startArray();
    // Each item goes through val, so nested maps and lists recurse; an empty iterable writes [].
    for (Object vItem : pVals) {
      val(vItem);
    }
    return endArray();
  }

  public JsonSerializer valArray(Object[] pVals) {
    return valArray(Arrays.asList(pVals));
  }

  public JsonSerializer valObject(Map<String, ?> pObj) {
    startObject();
    // Entries follow the map's iteration order, and each key must be a String.
    for (Map.Entry<String, ?> vEntry : pObj.entrySet()) {
      key(vEntry.getKey());
      val(vEntry.getValue());
    }
    return endObject();
  }

  /**
   * IJsonisable is tested before Map and Iterable, so a type that is both writes itself, and
   * Boolean is tested before Number; anything else becomes its quoted toString. A top-level scalar
   * or null throws, since the start status refuses values, so stringify needs a map, an iterable
   * or an IJsonisable that opens a container.
   */
  @SuppressWarnings("unchecked")
  public JsonSerializer val(Object pVal) {
    if (pVal == null) {
      valNull();
    } else if (pVal instanceof IJsonisable) {
      try {
        ((IJsonisable) pVal).writeJson(this);
      } catch (Exception e) {
        // writeJson may throw checked exceptions that val does not declare, so they are rethrown
        // through TunneledException.wrap.
        throw TunneledException.wrap(e);
      }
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
   * Runs before each scalar. After a key, it restores the enclosing object's status from the stack
   * and marks a comma as due. In an array, it writes the comma before every member after the
   * first.
   */
  protected void setContextForVal() {
    switch (fCurrentStatus) {
      case key :
        fCurrentStatus = fStackStatus[fStackStatusOffset];
        if (!fNeedComma) {
          fNeedComma = true;
        }
        return;
      case array :
        if (fNeedComma) {
          xAppend(',');
        } else {
          fNeedComma = true;
        }
        return;
      case start :
        throw new IllegalStateException("JsonAppendable can't write value just after start.");
      case object :
        throw new IllegalStateException("JsonAppendable can't write value before key object.");
      case closed :
        throw new IllegalStateException("JsonAppendable closed");
    }
  }

  /**
   * Dropping to offset 0 means the root container just closed, so the writer turns closed and any
   * later call throws. Otherwise the parent status comes back and a comma is marked due, since the
   * closed container was one of the parent's members.
   */
  protected void popStatus() {
    fStackStatusOffset--;
    if (fStackStatusOffset <= 0) {
      fCurrentStatus = SerialStatus.closed;
    } else {
      fCurrentStatus = fStackStatus[fStackStatusOffset];
      fNeedComma = true;
    }
  }

  /**
   * When the offset reaches the array length, the stack doubles. For example, the tenth push on a
   * length-10 array grows it to 20 and copies indices 0 to 9. A new container starts with no comma
   * due.
   */
  protected void pushStatus(SerialStatus pStatus) {
    fStackStatusOffset++;
    if (fStackStatus.length == fStackStatusOffset) {
      SerialStatus[] newStack = new SerialStatus[fStackStatusOffset * 2];
      System.arraycopy(fStackStatus, 0, newStack, 0, fStackStatusOffset);
      fStackStatus = newStack;
    }
    fStackStatus[fStackStatusOffset] = pStatus;
    fCurrentStatus = pStatus;
    fNeedComma = false;
  }

  /**
   * Ecriture dans la sortie : une erreur d'écriture devient une {@link UncheckedIOException}, le
   * serializer ne déclarant pas d'exception contrôlée.
   */
  protected void xAppend(CharSequence pText) {
    try {
      fAppendable.append(pText);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  protected void xAppend(char pChar) {
    xAppend(String.valueOf(pChar));
  }

  /**
   * Turns an IOException from writeQuotedJsString into an UncheckedIOException, as xAppend does.
   */
  protected void xAppendQuoted(CharSequence pText) {
    try {
      writeQuotedJsString(pText, fAppendable);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
