package eu.velvevo.commons.syntax.xon;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lecture du XON, les valeurs json écrites en XML (voir XonSerializer) :
 * <pre>
 * &lt;o>&lt;s k="code">a&lt;/s>&lt;n k="nb">2&lt;/n>&lt;a k="list">&lt;b>true&lt;/b>&lt;null/>&lt;/a>&lt;/o>
 * </pre>
 * donne {code=a, nb=2, list=[true, null]}. Les éléments o (objet), a (tableau), s (chaîne), n (nombre),
 * b (booléen) et null portent leur clé dans l'attribut k quand ils sont membres d'un objet.
 */
public class XonParser {

  public static final String TAG_OBJECT = "o";
  public static final String TAG_ARRAY = "a";
  public static final String TAG_STRING = "s";
  public static final String TAG_NUMBER = "n";
  public static final String TAG_BOOLEAN = "b";
  public static final String TAG_NULL = "null";
  public static final String ATT_KEY = "k";

  /**
   * @return la valeur (Map, List...) écrite dans pXon, null si pXon est vide.
   */
  public Object parseValue(String pXon) throws Exception {
    if (pXon == null || pXon.trim().length() == 0) {
      return null;
    }
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    // Namespace-aware, so tags are matched by local name, and prefixed XON elements are still
    // recognized.
    vFactory.setNamespaceAware(true);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    XonSaxHandler vHandler = new XonSaxHandler();
    vReader.setContentHandler(vHandler);
    vReader.parse(new InputSource(new StringReader(pXon)));
    return vHandler.getLoadedObject();
  }

  /**
   * Construit la valeur décrite par les éléments XON reçus. Sans racine préparée par
   * {@link #startObject(String)}, le premier élément devient la racine.
   */
  public static class XonSaxHandler extends DefaultHandler {

    protected Object fRoot;
    /**
     * Tells a null root from no root, so a second top-level value is rejected even after <null/>.
     */
    protected boolean fHasRoot = false;
    /** Objets (Map) et tableaux (List) ouverts. */
    protected List<Object> fStack = new ArrayList<Object>();

    /** Elément de valeur simple en cours de lecture, sa clé et son texte. */
    protected String fLeafTag;
    protected String fLeafKey;
    protected StringBuilder fText = new StringBuilder();

    protected XMLReader fReader;
    protected ContentHandler fParentHandler;
    /** Profondeur sous l'élément qui a confié ses fils à ce handler. */
    protected int fDepth = 0;

    public Object getLoadedObject() {
      return fRoot;
    }

    /**
     * Ouvre un objet, membre pKey de l'objet courant, élément du tableau courant ou racine.
     */
    public XonSaxHandler startObject(String pKey) throws SAXException {
      Map<String, Object> vObj = new LinkedHashMap<String, Object>();
      xAddValue(pKey, vObj);
      fStack.add(vObj);
      return this;
    }

    public XonSaxHandler startArray(String pKey) throws SAXException {
      List<Object> vArray = new ArrayList<Object>();
      xAddValue(pKey, vArray);
      fStack.add(vArray);
      return this;
    }

    /**
     * Prend en charge les fils de l'élément courant de pReader ; le handler précédent reprend la main
     * à la fin de cet élément, et en reçoit la fin.
     */
    public void initSaxHandlerForChildren(XMLReader pReader) {
      fReader = pReader;
      fParentHandler = pReader.getContentHandler();
      fDepth = 0;
      // From here the reader sends its events to this handler until the end of the element that
      // was current.
      pReader.setContentHandler(this);
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // Counts every element start, so the end tag of the delegating element is recognized at
      // depth 0.
      fDepth++;
      String vTag = (pLocalName != null && pLocalName.length() > 0) ? pLocalName : pQName;
      String vKey = pAtts.getValue(ATT_KEY);
      // Leaf elements hold text only; any child element inside s, n, b or null is an error.
      if (fLeafTag != null) {
        throw new SAXException("XON: element '" + vTag + "' not allowed in '" + fLeafTag + "'");
      }
      if (TAG_OBJECT.equals(vTag)) {
        startObject(vKey);
      } else if (TAG_ARRAY.equals(vTag)) {
        startArray(vKey);
      } else if (TAG_STRING.equals(vTag) || TAG_NUMBER.equals(vTag) || TAG_BOOLEAN.equals(vTag) || TAG_NULL.equals(vTag)) {
        fLeafTag = vTag;
        fLeafKey = vKey;
        fText.setLength(0);
      } else {
        throw new SAXException("XON: unknown element '" + vTag + "'");
      }
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) {
      if (fLeafTag != null) {
        // SAX may split text across several calls, hence the append. Text outside leaf elements,
        // such as indentation, is ignored.
        fText.append(pCh, pStart, pLength);
      }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      // At depth 0, the end tag belongs to the element that handed over its children, not to XON.
      if (fDepth == 0 && fParentHandler != null) {
        // Fin de l'élément parent : on rend la main.
        fReader.setContentHandler(fParentHandler);
        fParentHandler.endElement(pUri, pLocalName, pQName);
        fParentHandler = null;
        return;
      }
      fDepth--;
      if (fLeafTag != null) {
        String vText = fText.toString();
        Object vValue;
        if (TAG_STRING.equals(fLeafTag)) {
          // String text is kept untrimmed; number and boolean text is trimmed.
          vValue = vText;
        } else if (TAG_NUMBER.equals(fLeafTag)) {
          vValue = xParseNumber(vText.trim());
        } else if (TAG_BOOLEAN.equals(fLeafTag)) {
          // Anything other than "true", in any case, reads as false.
          vValue = Boolean.valueOf(vText.trim());
        } else {
          vValue = null;
        }
        String vKey = fLeafKey;
        fLeafTag = null;
        fLeafKey = null;
        xAddValue(vKey, vValue);
      } else if (!fStack.isEmpty()) {
        // Closes the object or array that this tag ends.
        fStack.remove(fStack.size() - 1);
      }
    }

    @SuppressWarnings("unchecked")
    protected void xAddValue(String pKey, Object pValue) throws SAXException {
      if (fStack.isEmpty()) {
        if (fHasRoot) {
          throw new SAXException("XON: only one root value allowed");
        }
        fRoot = pValue;
        fHasRoot = true;
      } else {
        Object vCurrent = fStack.get(fStack.size() - 1);
        if (vCurrent instanceof Map) {
          // Members of an object need a key; inside an array, k is ignored.
          if (pKey == null) {
            throw new SAXException("XON: attribute '" + ATT_KEY + "' required in an object");
          }
          ((Map<String, Object>) vCurrent).put(pKey, pValue);
        } else {
          ((List<Object>) vCurrent).add(pValue);
        }
      }
    }

    protected Number xParseNumber(String pText) throws SAXException {
      try {
        // "2" gives Long 2, and "2.5" or "1e3" gives a Double. An integer too large for a long
        // fails here instead of becoming a Double.
        if (pText.indexOf('.') < 0 && pText.indexOf('e') < 0 && pText.indexOf('E') < 0) {
          return Long.valueOf(pText);
        }
        return Double.valueOf(pText);
      } catch (NumberFormatException e) {
        throw new SAXException("XON: bad number '" + pText + "'");
      }
    }
  }
}
