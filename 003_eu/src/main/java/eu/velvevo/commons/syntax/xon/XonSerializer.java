package eu.velvevo.commons.syntax.xon;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.fw.syntax.json.IJsonisable;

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

  public XonSerializer startObject() throws Exception {
    xOpenTag(XonParser.TAG_OBJECT);
    return this;
  }

  public XonSerializer endObject() throws Exception {
    fWriter.writeCloseTag(XonParser.TAG_OBJECT);
    return this;
  }

  public XonSerializer startArray() throws Exception {
    xOpenTag(XonParser.TAG_ARRAY);
    return this;
  }

  public XonSerializer endArray() throws Exception {
    fWriter.writeCloseTag(XonParser.TAG_ARRAY);
    return this;
  }

  public XonSerializer key(CharSequence pKey) throws Exception {
    fPendingKey = pKey.toString();
    return this;
  }

  public XonSerializer valString(Object pVal) throws Exception {
    xLeaf(XonParser.TAG_STRING, pVal == null ? "" : pVal.toString());
    return this;
  }

  public XonSerializer valNull() throws Exception {
    fWriter.writeStartTag(XonParser.TAG_NULL);
    xWriteKey();
    fWriter.writeEndEmptyTag();
    return this;
  }

  public XonSerializer valStringOrNull(Object pVal) throws Exception {
    return pVal == null ? valNull() : valString(pVal);
  }

  public XonSerializer valBoolean(boolean pVal) throws Exception {
    return val(Boolean.valueOf(pVal));
  }

  public XonSerializer valNumber(double pVal) throws Exception {
    return val(Double.valueOf(pVal));
  }

  public XonSerializer valNumber(int pVal) throws Exception {
    return val(Integer.valueOf(pVal));
  }

  public XonSerializer valNumber(Number pVal) throws Exception {
    return val(pVal);
  }

  public XonSerializer valArray(Iterable<?> pVals) throws Exception {
    startArray();
    for (Object vItem : pVals) {
      val(vItem);
    }
    return endArray();
  }

  public XonSerializer valArray(Object[] pVals) throws Exception {
    return valArray(Arrays.asList(pVals));
  }

  public XonSerializer valObject(Map<String, ?> pObj) throws Exception {
    startObject();
    for (Map.Entry<String, ?> vEntry : pObj.entrySet()) {
      key(vEntry.getKey());
      val(vEntry.getValue());
    }
    return endObject();
  }

  @SuppressWarnings("unchecked")
  public XonSerializer val(Object pVal) throws Exception {
    if (pVal == null) {
      valNull();
    } else if (pVal instanceof IJsonisable) {
      ((IJsonisable) pVal).writeJson(this);
    } else if (pVal instanceof Boolean) {
      xLeaf(XonParser.TAG_BOOLEAN, pVal.toString());
    } else if (pVal instanceof Number) {
      xLeaf(XonParser.TAG_NUMBER, pVal.toString());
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
   * relit et l'écrit en XON.
   */
  public Appendable getAppendable() {
    if (fExternal == null) {
      fExternal = new StringBuilder();
    }
    return fExternal;
  }

  public XonSerializer valWrittenExternally() throws Exception {
    if (fExternal == null || fExternal.length() == 0) {
      throw new Exception("XonSerializer : no json written in getAppendable().");
    }
    String vJson = fExternal.toString();
    fExternal.setLength(0);
    return val(new JsonParser().parseValue(vJson));
  }

  protected void xOpenTag(String pTag) throws Exception {
    fWriter.writeStartTag(pTag);
    xWriteKey();
    fWriter.writeEndOpenTag();
  }

  protected void xLeaf(String pTag, String pText) throws Exception {
    xOpenTag(pTag);
    fWriter.writeText(pText);
    fWriter.writeCloseTag(pTag);
  }

  protected void xWriteKey() throws Exception {
    if (fPendingKey != null) {
      fWriter.writeAttribute(XonParser.ATT_KEY, fPendingKey);
      fPendingKey = null;
    }
  }
}
