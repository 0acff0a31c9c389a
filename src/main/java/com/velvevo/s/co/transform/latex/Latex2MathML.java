/*
 * Converts a LaTeX math expression into MathML, as a DOM element or as serialized XML. A symbol
 * table is read once from the "symbols.xml" class resource with SAX and sorted by input text.
 * parseExpr, parseIExpr and parseSExpr then call one another recursively over a mutable
 * StringIterator, appending MathML elements to a DocumentFragment. Each lookup takes the longest
 * table entry that matches at the cursor, and some symbols rewrite the text under the cursor
 * before parsing continues. An "internalType" marker set during parsing is stripped before the
 * result is wrapped in math and mstyle elements. transformAsDom loads the table first, and the
 * protected parse methods rely on that load.
 */
package com.velvevo.s.co.transform.latex;

import java.io.InputStream;
import java.io.StringWriter;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Latex2MathML {
  /**
   * Prints the first command-line argument followed by its MathML; passing null output properties
   * leaves the transformer's default serialization settings in place.
   */
  public static void main(String[] args) {
    try {
      StringBuffer out = new StringBuffer();
      out.append("Latex expression : ").append(args[0]).append("\n");
      Latex2MathML latexConvertor = new Latex2MathML();
      out.append(latexConvertor.transformAsXml(args[0], null).toString());
      System.out.println(out.toString());
    } catch (Exception e) {
      System.err.println("Could not read file: " + args[0]);
      e.printStackTrace();
    }
  }

  /**
   * Codes stored in Symbol.fType; SymbolHandler picks each one from the element name in the
   * symbols resource (for example a "binary" element gives BINARY).
   */
  public static final int CONST = 0;
  public static final int UNARY = 1;
  public static final int BINARY = 2;
  public static final int INFIX = 3;
  public static final int LEFTBRACKET = 4;
  public static final int RIGHTBRACKET = 5;
  public static final int SPACE = 6;
  public static final int UNDEROVER = 7;
  public static final int DEFINITION = 8;
  public static final int TEXT = 10;
  public static final int BIG = 11;
  public static final int LONG = 12;
  public static final int STRETCHY = 13;
  public static final int MATRIX = 14;

  public static final String MATHML_NS = "http://www.w3.org/1998/Math/MathML";

  /**
   * A cursor over text that, unlike a plain CharacterIterator, can have its text replaced
   * mid-parse; the parser uses this to expand definitions and to rewrite matrix openers. Valid
   * positions are 0 through the text length, and the length itself means "past the end", where
   * current() returns DONE.
   */
  public static class StringIterator {
    private String fText;
    private int fEnd;
    private int fPos;

    public StringIterator(String txt) {
      fText = txt;
      fEnd = txt.length();
    }

    /**
     * Replaces the characters in [from, to) with replacement and moves the cursor to from, so the
     * next read starts on the inserted text. For example, on "x\pm y" with from=1, to=4 and "+",
     * the text becomes "x+ y" with the cursor at 1. A null replacement changes nothing, not even
     * the cursor.
     */
    public void replaceText(int from, int to, String replacement) {
      if (replacement != null) {
        // The initial capacity equals the exact length of the new text.
        StringBuffer txt = new StringBuffer(from + replacement.length() + (fEnd - to));
        int i, l;
        for (i = 0; i < from; i++) {
          txt.append(fText.charAt(i));
        }
        l = replacement.length();
        for (i = 0; i < l; i++) {
          txt.append(replacement.charAt(i));
        }
        for (i = to; i < fEnd; i++) {
          txt.append(fText.charAt(i));
        }
        fText = txt.toString();
        fEnd = fText.length();
        this.setIndex(from);
      }
    }

    /**
     * Accepts fEnd itself so callers can rewind to the end-of-text position; any other
     * out-of-range index throws.
     */
    public char setIndex(int index) {
      if (index >= 0 && index <= fEnd) {
        fPos = index;
      } else {
        throw new IllegalArgumentException("Invalid index");
      }
      return this.current();
    }

    public char current() {
      return (fPos >= 0 && fPos < fEnd) ? fText.charAt(fPos) : CharacterIterator.DONE;
    }

    /**
     * From the last character or beyond, moves to fEnd and returns DONE, so repeated calls at the
     * end stay there.
     */
    public char next() {
      if (fPos < fEnd - 1) {
        fPos++;
        return fText.charAt(fPos);
      } else {
        fPos = fEnd;
        return CharacterIterator.DONE;
      }
    }

    /**
     * At position 0 returns DONE without moving.
     */
    public char previous() {
      if (fPos > 0) {
        fPos--;
        return fText.charAt(fPos);
      } else {
        return CharacterIterator.DONE;
      }
    }

    public int getIndex() {
      return fPos;
    }
  }

  /**
   * One table entry: fInput is the LaTeX text it matches, fTag the MathML element name, fOutput
   * the element text, fAtName/fAtVal one extra attribute, and fCodes the replacement characters
   * for A–Z used by font commands.
   */
  public static class Symbol {
    int fType;
    String fInput = null;
    String fTag = null;
    String fOutput = null;
    String fAtName = null;
    String fAtVal = null;
    String fCodes = null;
    boolean fFunc = false; // is a function name symbol
    boolean fAcc = false; // is an accent
    boolean fInvisible = false;

    public Symbol(int type) {
      fType = type;
    }
  }

  /**
   * Builds the symbol list from SAX start tags; the element name picks the type, and elements with
   * unrecognized names are skipped because symb stays null.
   */
  public static class SymbolHandler extends DefaultHandler {
    public List fList = new ArrayList(250);

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
      Symbol symb = null;
      // Const entries read only input, tag and output; their flags keep their defaults.
      if (name.equals("const")) {
        symb = new Symbol(CONST);
        symb.fInput = atts.getValue("input");
        symb.fTag = atts.getValue("tag");
        symb.fOutput = atts.getValue("output");
        fList.add(symb);
      } else if (name.equals("unary")) {
        symb = new Symbol(UNARY);
        symb.fInput = atts.getValue("input");
        symb.fTag = atts.getValue("tag");
        String codes = atts.getValue("codes");
        // When codes is given, fOutput stays null.
        if (codes != null) {
          symb.fCodes = codes;
        } else {
          symb.fOutput = atts.getValue("output");
        }
        // The func, acc and invisible flags depend only on whether the attribute is present,
        // whatever its value.
        symb.fFunc = (atts.getIndex("func") >= 0);
        symb.fAcc = (atts.getIndex("acc") >= 0);
        symb.fAtName = atts.getValue("atname");
        symb.fAtVal = atts.getValue("atval");
        fList.add(symb);
      } else {
        if (name.equals("binary")) {
          symb = new Symbol(BINARY);
        } else if (name.equals("infix")) {
          symb = new Symbol(INFIX);
        } else if (name.equals("leftbracket")) {
          symb = new Symbol(LEFTBRACKET);
        } else if (name.equals("rightbracket")) {
          symb = new Symbol(RIGHTBRACKET);
        } else if (name.equals("space")) {
          symb = new Symbol(SPACE);
        } else if (name.equals("underover")) {
          symb = new Symbol(UNDEROVER);
        } else if (name.equals("definition")) {
          symb = new Symbol(DEFINITION);
        } else if (name.equals("text")) {
          symb = new Symbol(TEXT);
        } else if (name.equals("big")) {
          symb = new Symbol(BIG);
        } else if (name.equals("long")) {
          symb = new Symbol(LONG);
        } else if (name.equals("stretchy")) {
          symb = new Symbol(STRETCHY);
        } else if (name.equals("matrix")) {
          symb = new Symbol(MATRIX);
        }
        if (symb != null) {
          symb.fInput = atts.getValue("input");
          symb.fTag = atts.getValue("tag");
          symb.fOutput = atts.getValue("output");
          symb.fInvisible = (atts.getIndex("invisible") >= 0);
          symb.fAtName = atts.getValue("atname");
          symb.fAtVal = atts.getValue("atval");
          fList.add(symb);
        }
      }
    }
  }

  protected static Symbol[] sSymbols = null;

  /**
   * Loads the table once per class loader; synchronized so that concurrent first calls do not both
   * parse. The resource name is resolved relative to this class's package. If parsing throws,
   * sSymbols stays null and the next call tries again.
   */
  protected static synchronized void initSymbols() throws Exception {
    if (sSymbols == null) {
      String defSymbols = "symbols.xml";
      InputStream fin = Latex2MathML.class.getResourceAsStream(defSymbols);
      if (fin == null) {
        throw new Exception("Symbols file '" + defSymbols + "' not found.");
      }
      SymbolHandler h = new SymbolHandler();
      try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        try {
          // Failing to turn off validation or namespace processing only prints a stack trace;
          // parsing still goes ahead.
          parser.getXMLReader().setFeature("http://xml.org/sax/features/validation", false);
        } catch (SAXException e) {
          // ignore
          e.printStackTrace();
        }
        try {
          parser.getXMLReader().setFeature("http://xml.org/sax/features/namespaces", false);
        } catch (SAXException e) {
          // ignore
          e.printStackTrace();
        }
        parser.parse(fin, h);
      } finally {
        // Closed in finally, so the stream is released even when parsing fails.
        fin.close();
      }
      Symbol[] res = (Symbol[]) h.fList.toArray(new Symbol[h.fList.size()]);
      // Sorting by fInput with String.compareTo (UTF-16 order) is what the binary search in
      // getSymbolAndMove relies on; every entry therefore needs a non-empty input attribute, since
      // a null one makes this comparator throw.
      Arrays.sort(res, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Symbol) o1).fInput.compareTo(((Symbol) o2).fInput);
        }
      });
      sSymbols = res;
    }
  }

  /**
   * Per-instance styling copied onto the mstyle wrapper; a null value leaves the attribute out.
   */
  protected String fColor = null;
  protected String fFontFamily = "serif";

  /**
   * doc must be non-null. It is only used as an element factory: the returned math element is not
   * attached to it, and the caller places it.
   */
  public Element transformAsDom(String latexExpr, Document doc) throws Exception {
    Latex2MathML.initSymbols();
    Element eltExp = doc.createElementNS(Latex2MathML.MATHML_NS, "mstyle");
    if (fColor != null) {
      eltExp.setAttribute("mathcolor", fColor);
    }
    if (fFontFamily != null) {
      eltExp.setAttribute("fontfamily", fFontFamily);
    }
    DocumentFragment mathmlExp = doc.createDocumentFragment();
    this.parseExpr(new StringIterator(latexExpr), false, false, mathmlExp);
    eltExp.appendChild(mathmlExp);
    // Runs after the fragment is attached, so the whole parsed tree is cleaned in a single
    // depth-first pass.
    this.removeInternalAtts(eltExp);
    Element eltRes = doc.createElementNS(Latex2MathML.MATHML_NS, "math");
    eltRes.appendChild(eltExp);
    return eltRes;
  }

  protected void removeInternalAtts(Element parent) {
    if (parent.hasAttribute("internalType")) {
      parent.removeAttribute("internalType");
    }
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        this.removeInternalAtts((Element) child);
      }
    }
  }

  /**
   * Builds a new document for each call and serializes it with an identity transformer;
   * outputProperties, such as indentation, override that transformer's defaults when given.
   */
  public String transformAsXml(String latexExpr, Properties outputProperties) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = dbf.newDocumentBuilder();
    Document doc = db.newDocument();
    doc.appendChild(this.transformAsDom(latexExpr, doc));
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();
    if (outputProperties != null) {
      transformer.setOutputProperties(outputProperties);
    }
    StringWriter writer = new StringWriter();
    transformer.transform(new DOMSource(doc), new javax.xml.transform.stream.StreamResult(writer));
    return writer.toString();
  }

  /** Rend la chaine normalisee pour le format latex. */
  public String normalizeLatexExp(String latexExpr) throws Exception {
    return latexExpr.trim();
  }

  public String getColor() {
    return fColor;
  }

  public void setColor(String color) {
    fColor = color;
  }

  public String getFontFamily() {
    return fFontFamily;
  }

  public void setFontFamily(String fontFamily) {
    fFontFamily = fontFamily;
  }

  protected void removeBlanks(StringIterator strm) {
    if (strm.current() <= ' ') {
      while (strm.next() <= ' ')
        ;
    }
  }

  /**
   * Returns the longest table entry that matches at the cursor, after skipping blanks, and moves
   * the cursor past it. It returns null only at the end of the text. If nothing matches, it builds
   * a one-character CONST instead.
   */
  protected Symbol getSymbolAndMove(StringIterator strm) {
    Symbol res = null;
    this.removeBlanks(strm);
    int pos = strm.getIndex();
    char c = strm.current();
    if (c == CharacterIterator.DONE) {
      return null;
    }
    Symbol[] symbols = this.getSymbols();
    // binary search for the first symbol starting with c
    int left = -1;
    int right = symbols.length;
    int m;
    // Invariant: entries at or below left start with a character less than c, and entries at or
    // above right start with c or greater. The loop ends with right at the first candidate entry.
    while (left + 1 < right) {
      m = (left + right) >> 1;
      if (symbols[m].fInput.charAt(0) < c) {
        left = m;
      } else {
        right = m;
      }
    }
    // keep the last (longest) symbol matching the text, stop once symbols sort past it
    int index = right;
    // Walks the sorted candidates. An input character greater than the text character (or text
    // that has run out) means no later entry can match, so the scan stops. A smaller one means
    // this entry sorts before the text, so the scan skips it. A full match is recorded and the
    // scan goes on, because longer inputs sharing that prefix sort after it. With entries "<" and
    // "<=", the text "<=x" first matches "<" and then "<=".
    search:
    while (index < symbols.length) {
      String input = symbols[index].fInput;
      char ch = c;
      for (int k = 0; k < input.length(); k++) {
        char inc = input.charAt(k);
        if (ch == CharacterIterator.DONE || inc > ch) {
          strm.setIndex(pos);
          break search;
        } else if (inc < ch) {
          index++;
          strm.setIndex(pos);
          continue search;
        } else {
          ch = strm.next();
        }
      }
      res = symbols[index];
      index++;
      // next() moved the cursor while comparing, so it is reset before the following candidate is
      // tried.
      strm.setIndex(pos);
    }
    if (res == null) {
      res = new Symbol(CONST);
      res.fInput = res.fOutput = Character.toString(c);
      strm.next();
      // ASCII digits become mn, ASCII letters mi, and everything else mo, with the single
      // character as its text.
      res.fTag = ('0' <= c && c <= '9') ? "mn" : ('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z') ? "mi" : "mo";
    } else {
      // Advances by the matched input's length from the position after blanks, since the
      // comparison loop left the cursor at pos.
      strm.setIndex(pos + res.fInput.length());
    }
    return res;
  }

  /**
   * Looks at the next symbol without consuming it: the cursor, including any blanks that were
   * skipped, is restored.
   */
  protected Symbol getSymbol(StringIterator strm) {
    int pos = strm.getIndex();
    Symbol symb = getSymbolAndMove(strm);
    strm.setIndex(pos);
    return symb;
  }

  protected Element appendElt(Node parent, String name) {
    return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(MATHML_NS, name));
  }

  /**
   * The new element is not attached. When child is a DocumentFragment, DOM moves the fragment's
   * children into the element.
   */
  protected Element wrapWithElt(String name, Node child) {
    Element elt = child.getOwnerDocument().createElementNS(MATHML_NS, name);
    elt.appendChild(child);
    return elt;
  }

  /**
   * Returns the shared static table that initSymbols loaded.
   */
  protected Symbol[] getSymbols() {
    return sSymbols;
  }

  /**
   * Parses one symbol together with the arguments it takes. Returns null at the end of the text,
   * and at a closing bracket, which it leaves unread for parseExpr.
   */
  protected Element parseSExpr(StringIterator strm, Document factory) {
    Symbol symb = this.getSymbolAndMove(strm);
    if (symb == null) {
      return null;
    }
    if (symb.fType == DEFINITION) {
      // A definition works as a macro: its matched text is replaced by fOutput, the cursor goes
      // back to where it started, and the expansion is read as the real symbol.
      strm.replaceText(strm.getIndex() - symb.fInput.length(), strm.getIndex(), symb.fOutput);
      symb = this.getSymbolAndMove(strm);
      if (symb == null) {
        return null;
      }
    }
    switch (symb.fType) {
    case SPACE:
      Element eltSpaceRoot = factory.createElementNS(MATHML_NS, symb.fTag);
      eltSpaceRoot.setAttribute(symb.fAtName, symb.fAtVal);
      return eltSpaceRoot;
    case LEFTBRACKET:
      // After \left, the next symbol is the actual delimiter; "." means no visible opening
      // delimiter.
      if (symb.fInput.equals("\\left")) { // left brack
        symb = this.getSymbolAndMove(strm);
        if (symb != null && symb.fInput.equals(".")) {
          symb.fInvisible = true;
        }
      }
      Element row;
      DocumentFragment body = factory.createDocumentFragment();
      // parseExpr reads up to the matching right bracket and consumes it, adding the closing
      // delimiter itself.
      this.parseExpr(strm, true, false, body);
      if (symb == null || symb.fInvisible) {
        row = this.wrapWithElt("mrow", body);
      } else {
        row = factory.createElementNS(MATHML_NS, "mrow");
        Element elt = factory.createElementNS(MATHML_NS, "mo");
        elt.appendChild(factory.createTextNode(symb.fOutput));
        row.appendChild(elt);
        row.appendChild(body);
      }
      return row;
    case STRETCHY:
      Element eltStr = this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
      // Vertical bars get zero side spacing so that they sit tightly around their content.
      if (symb.fInput.equals("|") || symb.fInput.equals("\\vert") || symb.fInput.equals("\\|") || symb.fInput.equals("\\Vert")) {
        eltStr.setAttribute("lspace", "0em");
        eltStr.setAttribute("rspace", "0em");
      }
      eltStr.setAttribute("maxsize", symb.fAtVal);
      return eltStr;
    case MATRIX:
      // \begin{array} columns are left, center or right aligned
      String align = "";
      // Reads a column spec such as "{lcr}" one symbol at a time until "}". Only the first
      // character of each entry counts: l, c and r give left, center and right, and anything else
      // adds nothing. "{lcr}" therefore gives columnalign "left center right ".
      if (symb.fInput.equals("\\begin{array}")) {
        ArrayList aligns = new ArrayList();
        symb = this.getSymbolAndMove(strm);
        if (symb == null) {
          aligns.add("l");
        } else if (symb.fInput.equals("{")) {
          do {
            symb = this.getSymbolAndMove(strm);
            if (symb == null || symb.fInput.equals("}")) {
              break;
            }
            aligns.add(symb.fInput);
          } while (symb != null && symb.fInput.length() > 0 && !symb.fInput.equals("}"));
        } else {
          aligns.add("l");
        }
        // Overwrites the last symbol consumed (normally the spec's "}") with "{", or inserts "{"
        // when the text has ended. The body is then parsed as a bracketed group, and rownode makes
        // parseExpr turn its rows into mtr/mtd.
        strm.replaceText(strm.getIndex() - (symb == null ? 0 : symb.fInput.length()), strm.getIndex(), "{");
        DocumentFragment mtds = factory.createDocumentFragment();
        this.parseExpr(strm, true, true, mtds);
        Element elt = this.wrapWithElt("mtable", mtds);
        align = "";
        for (int i = 0; i < aligns.size(); i++) {
          switch (((String) aligns.get(i)).charAt(0)) {
          case 'l':
            align = align + "left ";
            break;
          case 'c':
            align = align + "center ";
            break;
          case 'r':
            align = align + "right ";
            break;
          }
        }
        elt.setAttribute("columnalign", align);
        elt.setAttribute("displaystyle", "false");
        Element lt = factory.createElementNS(MATHML_NS, "mspace");
        lt.setAttribute("width", "0.167em");
        Element rt = factory.createElementNS(MATHML_NS, "mspace");
        rt.setAttribute("width", "0.167em");
        Element rows = factory.createElementNS(MATHML_NS, "mrow");
        rows.appendChild(lt);
        rows.appendChild(elt);
        rows.appendChild(rt);
        return rows;
      } else {
        // Other matrix openers have their own text replaced by "{", and get fixed
        // right/center/left columns in display style.
        strm.replaceText(strm.getIndex() - symb.fInput.length(), strm.getIndex(), "{");
        DocumentFragment mtds = factory.createDocumentFragment();
        this.parseExpr(strm, true, true, mtds);
        Element elt = this.wrapWithElt("mtable", mtds);
        elt.setAttribute("columnspacing", "0.167em");
        elt.setAttribute("columnalign", "right center left");
        elt.setAttribute("displaystyle", "true");
        return this.wrapWithElt("mrow", elt);
      }
    case TEXT:
      Element eltRow = factory.createElementNS(MATHML_NS, "mrow");
      // Text is read as raw characters rather than symbols: either everything up to "}" or a
      // single character. A leading space adds an mspace before the element, and a trailing space
      // adds one after, but only for text longer than one character, so " if " gets both and " "
      // gets one.
      this.removeBlanks(strm);
      StringBuffer text = new StringBuffer();
      if (strm.current() == '{') {
        char ch = strm.next();
        while (ch != '}' && ch != CharacterIterator.DONE) {
          text.append(ch);
          ch = strm.next();
        }
        // Steps over the closing "}"; when the text ended without one, next() stays at the end.
        strm.next();
      } else {
        text.append(strm.current());
        strm.next();
      }
      if (text.length() > 0 && text.charAt(0) == ' ') {
        this.appendElt(eltRow, "mspace").setAttribute("width", "0.33em");
      }
      eltRow.appendChild(this.wrapWithElt(symb.fTag, factory.createTextNode(text.toString())));
      if (text.length() > 1 && text.charAt(text.length() - 1) == ' ') {
        this.appendElt(eltRow, "mspace").setAttribute("width", "0.33em");
      }
      return eltRow;
    case BIG:
      // The symbol after the command supplies the element; with nothing after it, the command
      // produces nothing.
      Symbol symb2 = this.getSymbolAndMove(strm);
      if (symb2 == null) {
        return null;
      }
      Element eltBig = this.wrapWithElt(symb2.fTag, factory.createTextNode(symb2.fOutput));
      // Sizes come from the command itself, not from the symbol that follows it.
      eltBig.setAttribute("minsize", symb.fAtVal);
      eltBig.setAttribute("maxsize", symb.fAtVal);
      return eltBig;
    case LONG:
      // Draws the operator stretched to 1.5 under an empty mspace over-script.
      Element eltLong = this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
      eltLong.setAttribute("minsize", "1.5");
      eltLong.setAttribute("maxsize", "1.5");
      Element eltOver = this.wrapWithElt("mover", eltLong);
      eltOver.appendChild(factory.createElementNS(MATHML_NS, "mspace"));
      return eltOver;
    case BINARY:
      // Reads two arguments in order, t first and then s. If either is missing, the command's
      // input text is shown as an mo.
      Element t = this.parseSExpr(strm, factory);
      if (t == null) {
        return this.wrapWithElt("mo", factory.createTextNode(symb.fInput)); // TODO pas forcement mo suivant "input" (more context)
      }
      Element s = this.parseSExpr(strm, factory);
      if (s == null) {
        return this.wrapWithElt("mo", factory.createTextNode(symb.fInput)); // TODO pas forcement mo suivant "input" (more context)
      }
      Element res = factory.createElementNS(MATHML_NS, symb.fTag);
      // For these commands s goes before t, so "\root{3}{x}" gives children (x, 3), which is
      // MathML's base-then-index order.
      if (symb.fInput.equals("\\root") || symb.fInput.equals("\\stackrel") || symb.fInput.equals("\\substack")) {
        res.appendChild(s);
      }
      res.appendChild(t);
      // \frac keeps t as the numerator and s as the denominator.
      if (symb.fInput.equals("\\frac")) {
        res.appendChild(s);
      }
      return res;
    case UNARY:
      this.removeBlanks(strm);
      // Start of the argument, kept so a function name can check the argument's first character.
      int posu = strm.getIndex();
      Element eltu = this.parseSExpr(strm, factory);

      if (eltu == null) {
        return this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
      }

      if (symb.fFunc) { // special case for func
        int posArg = strm.getIndex();
        // The cursor is left at the argument start when the name stands alone. A following ^, _ or
        // , is then read again by parseIExpr as an operator on the name, so "\sin^2 x" becomes a
        // superscripted sin followed by x.
        char ch = strm.setIndex(posu);
        if (ch == '^' || ch == '_' || ch == ',') {
          return this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
        } else {
          strm.setIndex(posArg);
          Element elt = factory.createElementNS(MATHML_NS, "mrow");
          elt.appendChild(this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput)));
          elt.appendChild(eltu);
          return elt;
        }
      }
      if (symb.fInput.equals("\\sqrt")) { // sqrt
        return this.wrapWithElt(symb.fTag, eltu);
      } else if (symb.fAcc) {
        {
          // accent
          Element acc = this.wrapWithElt(symb.fTag, eltu);
          Element txt = this.wrapWithElt("mo", factory.createTextNode(symb.fOutput));
          if (symb.fInput.equals("\\check")) {
            txt.setAttribute("maxsize", "1.2");
          }
          if (symb.fInput.equals("\\underbrace") || symb.fInput.equals("\\underline")) {
            txt.setAttribute("accentunder", "true");
          } else {
            txt.setAttribute("accent", "true");
          }
          if (symb.fInput.equals("\\overbrace") || symb.fInput.equals("\\underbrace")) {
            acc.setAttribute("internalType", "UNDEROVER");
          }
          acc.appendChild(txt);
          return acc;
        }
      } else if (symb.fCodes != null) {
        /*
         * \mathit,\mathbf and \mathbb
         */
        Node curr = eltu.getFirstChild();
        Node xx;
        String str;
        while (curr != null) {
          xx = curr.getNextSibling();

          if (curr.getNodeName().equals("mi") || eltu.getNodeName().equals("mi")) // wraped with mi? or is mi?
          {
            if (eltu.getNodeName().equals("mi")) {
              str = eltu.getFirstChild().getNodeValue();
            } else {
              str = curr.getFirstChild().getNodeValue();
            }

            StringBuffer st = new StringBuffer(str.length());
            int n = str.length();
            char ch;
            int j;

            for (int i = 0; i < n; i++) {
              ch = str.charAt(i);
              if (ch > 64 && ch < 91) {
                j = symb.fCodes.offsetByCodePoints(0, ch - 65);
                st.append(Character.toChars(symb.fCodes.codePointAt(j)));
              } else {
                st.append(ch);
              }
            }

            // When the argument is itself an mi, it is replaced as a whole; otherwise only the
            // matching child is swapped in place.
            if (eltu.getNodeName().equals("mi")) {
              eltu = this.wrapWithElt("mo", factory.createTextNode(st.toString()));
            } else {
              eltu.replaceChild(this.wrapWithElt("mo", factory.createTextNode(st.toString())), curr);
            }
          }
          curr = xx;
        }
      }

      // Other unary commands wrap the argument in their tag and set their one attribute; the
      // script-style variants also turn display style off.
      Element txt = this.wrapWithElt(symb.fTag, eltu);
      txt.setAttribute(symb.fAtName, symb.fAtVal);
      if (symb.fInput.equals("\\scriptstyle") || symb.fInput.equals("\\scriptscriptstyle")) {
        txt.setAttribute("displaystyle", "false");
      }
      return txt;
    case INFIX:
      // An infix operator that appears with no left operand is shown as a plain mo.
      return this.wrapWithElt("mo", factory.createTextNode(symb.fOutput));
    case RIGHTBRACKET:
      // leave the closing bracket for the enclosing expression
      strm.setIndex(strm.getIndex() - symb.fInput.length());
      return null;
    case CONST:
    case UNDEROVER:
      return wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
    }
    // Any type without its own case is wrapped the same way as a constant.
    return this.wrapWithElt(symb.fTag, factory.createTextNode(symb.fOutput));
  }

  /**
   * Parses a simple expression optionally followed by an infix operator and its right operand. The
   * base symbol is peeked before parsing so that scripts on an UNDEROVER base become limits above
   * and below rather than sub/superscripts.
   */
  protected Element parseIExpr(StringIterator strm, Document factory) {
    Element h = null;
    Symbol symbBase = this.getSymbol(strm);
    Element s = this.parseSExpr(strm, factory);
    int pos = strm.getIndex();
    Symbol symb = this.getSymbolAndMove(strm);
    if (symb != null && symb.fType == INFIX) {
      Element t = this.parseSExpr(strm, factory);
      if (t == null) {
        // A missing right operand becomes a white-square (U+25A1) placeholder mo.
        t = this.wrapWithElt("mo", factory.createTextNode("\u25A1"));
      }
      if (symb.fInput.equals("_") || symb.fInput.equals("^")) {
        int pos2 = strm.getIndex();
        Symbol symb2 = this.getSymbolAndMove(strm);
        boolean underover = (symbBase.fType == UNDEROVER) || "UNDEROVER".equals(s.getAttribute("internalType"));
        Element sub, sup;
        // Both script orders produce the MathML child order base, subscript, superscript: "x_a^b"
        // and "x^b_a" each give (x, a, b).
        if (symb.fInput.equals("_") && symb2 != null && symb2.fInput.equals("^")) {
          sup = this.parseSExpr(strm, factory);
          h = factory.createElementNS(MATHML_NS, (underover ? "munderover" : "msubsup"));
          h.appendChild(s);
          h.appendChild(t);
          h.appendChild(sup);
        } else if (symb.fInput.equals("^") && symb2 != null && symb2.fInput.equals("_")) {
          sub = this.parseSExpr(strm, factory);
          h = factory.createElementNS(MATHML_NS, (underover ? "munderover" : "msubsup"));
          h.appendChild(s);
          h.appendChild(sub);
          h.appendChild(t);
        } else {
          // There is no second script, so the lookahead symbol is put back.
          strm.setIndex(pos2);
          if (symb.fInput.equals("_")) {
            h = factory.createElementNS(MATHML_NS, (underover ? "munder" : "msub"));
            h.appendChild(s);
            h.appendChild(t);
          } else {
            h = factory.createElementNS(MATHML_NS, (underover ? "mover" : "msup"));
            h.appendChild(s);
            h.appendChild(t);
          }
        }
        h = this.wrapWithElt("mrow", h);
      } else {
        // Other infix operators wrap the left and right operands in their tag. \atop and \choose
        // remove the fraction line, and \choose is put in an mfenced, whose default delimiters are
        // parentheses.
        h = this.wrapWithElt(symb.fTag, s);
        if (symb.fInput.equals("\\atop") || symb.fInput.equals("\\choose")) {
          h.setAttribute("linethickness", "0ex");
        }
        h.appendChild(t);
        if (symb.fInput.equals("\\choose")) {
          h = this.wrapWithElt("mfenced", h);
        }
      }
    } else {
      // There is no infix operator, so the symbol read is returned to the stream for parseExpr.
      strm.setIndex(pos);
      h = s;
    }
    return h;
  }

  /**
   * Appends terms until the text ends, a right bracket comes, or the next symbol has an empty
   * output. Then it consumes the right bracket and either appends its delimiter or, for tables,
   * rebuilds the collected rows.
   */
  protected void parseExpr(StringIterator strm, boolean inner, boolean rownode, DocumentFragment factory) {
    Element s;
    Symbol symb;
    Document ownerDocument = factory.getOwnerDocument();
    do {
      s = this.parseIExpr(strm, ownerDocument);
      if (s != null) {
        factory.appendChild(s);
      }
      symb = this.getSymbol(strm);
    } while (symb != null && symb.fType != RIGHTBRACKET && (symb.fOutput == null || symb.fOutput.length() > 0));
    if (symb != null && symb.fType == RIGHTBRACKET) { // read right bracket
      symb = this.getSymbolAndMove(strm);
      // After \right, the real delimiter follows; "." means none is drawn.
      if (symb.fInput.equals("\\right")) { // right brack
        symb = this.getSymbolAndMove(strm);
        if (symb != null && symb.fInput.equals(".")) {
          symb.fInvisible = true;
        }
      }
      // A table is recognized when the last child is an mrow preceded by an "&" mo.
      if (rownode && factory.getLastChild() != null && factory.getLastChild().getNodeName().equals("mrow") && factory.getLastChild().getPreviousSibling() != null
          && factory.getLastChild().getPreviousSibling().getNodeName().equals("mo") && factory.getLastChild().getPreviousSibling().getFirstChild().getNodeValue().equals("&")) {
        // turn each row into an mtr, splitting cells on "&"
        Element currentRow = (Element) factory.getFirstChild();
        while (currentRow != null) {
          Element newRow = ownerDocument.createElementNS(MATHML_NS, "mtr");
          Element currentColumn = ownerDocument.createElementNS(MATHML_NS, "mtd");
          newRow.appendChild(currentColumn);

          while (currentRow.hasChildNodes()) {
            Element sibling = (Element) currentRow.getFirstChild();
            if (sibling.hasChildNodes() && sibling.getFirstChild().getNodeType() == Node.TEXT_NODE && sibling.getFirstChild().getNodeValue().equals("&")) {
              currentColumn = ownerDocument.createElementNS(MATHML_NS, "mtd");
              newRow.appendChild(currentColumn);
              currentRow.removeChild(sibling);
            } else {
              currentColumn.appendChild(sibling);
            }
          }
          factory.replaceChild(newRow, currentRow);
          if (newRow.getNextSibling() != null) {
            factory.removeChild(newRow.getNextSibling());
          }
          currentRow = (Element) newRow.getNextSibling();
        }
      } else {
        // Outside tables, the closing delimiter is appended as an mo unless it was marked
        // invisible or the text ended after \right.
        if (symb != null && !symb.fInvisible) {
          factory.appendChild(this.wrapWithElt("mo", ownerDocument.createTextNode(symb.fOutput)));
        }
      }
    }
  }
}
