package eu.velvevo.commons.syntax.xon;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.fw.syntax.json.IJsonisable;
import eu.velvevo.fw.util.lang.TunneledException;

import java.util.Arrays;
import java.util.Map;

/**
 * Ecrit en XON (valeurs json en XML, relues par {@link XonParser}) ce qu'on lui décrit comme à un
 * serializer json : un objet devient &lt;o>, un tableau &lt;a>, une chaîne &lt;s>, un nombre &lt;n>, un
 * booléen &lt;b>, null &lt;null/>, la clé d'un membre d'objet allant dans l'attribut k.
 */
public class XonSerializer implements IJsonSerializer {

  protected IXmlWriter fWriter;

  /** Clé en attente de sa valeur. */
  protected String fPendingKey;

  /** Json écrit directement par l'appelant (voir {@link #valWrittenExternally()}). */
  protected StringBuilder fExternal;

  public XonSerializer(IXmlWriter pWriter) {
    fWriter = pWriter;
  }

  public XonSerializer(StringBuilder pBuf) {
    this(new XmlWriterAppendable(pBuf));
  }

  public XonSerializer startObject() {
    xOpenTag(XonParser.TAG_OBJECT);
    return this;
  }

  public XonSerializer endObject() {
    xCloseTag(XonParser.TAG_OBJECT);
    return this;
  }

  public XonSerializer startArray() {
    xOpenTag(XonParser.TAG_ARRAY);
    return this;
  }

  public XonSerializer endArray() {
    xCloseTag(XonParser.TAG_ARRAY);
    return this;
  }

  public XonSerializer key(CharSequence pKey) {
    // The key is only stored here. It becomes the k attribute of the next tag opened and is then
    // cleared, so a second key() before a value replaces the first.
    fPendingKey = pKey.toString();
    return this;
  }

  public XonSerializer valString(Object pVal) {
    // A null value gives an empty <s>, not <null/>. Use valStringOrNull to keep the null.
    xLeaf(XonParser.TAG_STRING, pVal == null ? "" : pVal.toString());
    return this;
  }

  public XonSerializer valNull() {
    try {
      fWriter.writeStartTag(XonParser.TAG_NULL);
      // The key must go between writeStartTag and writeEndEmptyTag, because it is an attribute of
      // this tag.
      xWriteKey();
      fWriter.writeEndEmptyTag();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    return this;
  }

  public XonSerializer valStringOrNull(Object pVal) {
    return pVal == null ? valNull() : valString(pVal);
  }

  public XonSerializer valBoolean(boolean pVal) {
    return val(Boolean.valueOf(pVal));
  }

  public XonSerializer valNumber(double pVal) {
    return val(Double.valueOf(pVal));
  }

  public XonSerializer valNumber(int pVal) {
    return val(Integer.valueOf(pVal));
  }

  public XonSerializer valNumber(Number pVal) {
    return val(pVal);
  }

  public XonSerializer valArray(Iterable<?> pVals) {
    startArray();
    for (Object vItem : pVals) {
      val(vItem);
    }
    return endArray();
  }

  public XonSerializer valArray(Object[] pVals) {
    return valArray(Arrays.asList(pVals));
  }

  public XonSerializer valObject(Map<String, ?> pObj) {
    startObject();
    for (Map.Entry<String, ?> vEntry : pObj.entrySet()) {
      key(vEntry.getKey());
      val(vEntry.getValue());
    }
    return endObject();
  }

  @SuppressWarnings("unchecked")
  public XonSerializer val(Object pVal) {
    // The order of the tests matters. An IJsonisable writes itself even if it is also a Map or an
    // Iterable. A Map is tested before Iterable. Any other type is written as a string from its
    // toString().
    if (pVal == null) {
      valNull();
    } else if (pVal instanceof IJsonisable) {
      try {
        ((IJsonisable) pVal).writeJson(this);
      } catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    } else if (pVal instanceof Boolean) {
      xLeaf(XonParser.TAG_BOOLEAN, pVal.toString());
    } else if (pVal instanceof Number) {
      xLeaf(XonParser.TAG_NUMBER, pVal.toString());
    } else if (pVal instanceof Map) {
      // Map keys must be strings: key() is called with each key as a String.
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
   * relit et l'écrit en XON.
   */
  public Appendable getAppendable() {
    if (fExternal == null) {
      fExternal = new StringBuilder();
    }
    return fExternal;
  }

  public XonSerializer valWrittenExternally() {
    if (fExternal == null || fExternal.length() == 0) {
      throw new IllegalStateException("XonSerializer : no json written in getAppendable().");
    }
    String vJson = fExternal.toString();
    // The buffer is emptied before parsing, so it starts empty for the next value even if parsing
    // fails.
    fExternal.setLength(0);
    try {
      return val(new JsonParser().parseValue(vJson));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Les écritures XML passent par ces méthodes : une erreur du writer y devient une exception non
   * contrôlée, le serializer n'en déclarant pas.
   */
  protected void xOpenTag(String pTag) {
    try {
      fWriter.writeStartTag(pTag);
      // The key is written before writeEndOpenTag because an attribute can only go inside the open
      // tag.
      xWriteKey();
      fWriter.writeEndOpenTag();
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xCloseTag(String pTag) {
    try {
      fWriter.writeCloseTag(pTag);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xLeaf(String pTag, String pText) {
    xOpenTag(pTag);
    try {
      fWriter.writeText(pText);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    xCloseTag(pTag);
  }

  protected void xWriteKey() throws Exception {
    if (fPendingKey != null) {
      fWriter.writeAttribute(XonParser.ATT_KEY, fPendingKey);
      // Clearing the key makes it apply to one value only. Array items and nested values get no k
      // unless key() is called again.
      fPendingKey = null;
    }
  }
}
