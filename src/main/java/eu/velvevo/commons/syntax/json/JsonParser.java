/*
 * Parses one json text into Java values by recursive descent over a cursor, fOffset, that all the
 * readers share. parseValue resets the cursor, then xReadValue looks at the first non-space
 * character and hands off to the object, array, string, word or number reader. Each reader moves
 * fOffset past what it consumed, and object and array readers call xReadValue again for their
 * members. Because the text and cursor live in fields, one instance parses one text at a time.
 * Every error message carries the offset where reading stopped.
 */
package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lecture d'un texte json en objets java : les objets deviennent des Map (ordre des clés conservé), les
 * tableaux des List, les nombres des Long (entiers) ou des Double, true/false des Boolean et null null.
 * <pre>
 * Object vValue = new JsonParser().parseValue("{\"a\":[1,2]}");
 * </pre>
 */
public class JsonParser {

  /**
   * The text and the cursor shared by every reader; fJson is set only while parseValue runs.
   */
  protected CharSequence fJson;
  protected int fOffset;

  public Object parseValue(CharSequence pJson) throws Exception {
    fJson = pJson;
    fOffset = 0;
    try {
      Object vValue = xReadValue();
      xSkipSpaces();
      // Anything but whitespace after the value is rejected: for "[1] x", the error is raised at
      // offset 4.
      if (fOffset < fJson.length()) {
        throw xError("Unexpected characters after the json value");
      }
      return vValue;
    } finally {
      // The reference to the text is dropped even when parsing fails.
      fJson = null;
    }
  }

  protected Object xReadValue() throws Exception {
    xSkipSpaces();
    if (fOffset >= fJson.length()) {
      throw xError("Json value expected");
    }
    char vC = fJson.charAt(fOffset);
    switch (vC) {
      case '{' :
        return xReadObject();
      case '[' :
        return xReadArray();
      case '"' :
        return xReadString();
      case 't' :
        xReadWord("true");
        return Boolean.TRUE;
      case 'f' :
        xReadWord("false");
        return Boolean.FALSE;
      case 'n' :
        xReadWord("null");
        return null;
      default :
        // Any other character goes to the number reader, which rejects it when no digit, sign, dot
        // or exponent is consumed: "x" gives "Json value expected".
        return xReadNumber();
    }
  }

  protected Map<String, Object> xReadObject() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<String, Object>();
    // Callers reach here only after seeing '{', so it is skipped without a check.
    fOffset++; // '{'
    xSkipSpaces();
    if (xNextIs('}')) {
      return vObj;
    }
    while (true) {
      xSkipSpaces();
      if (fOffset >= fJson.length() || fJson.charAt(fOffset) != '"') {
        // After a ',' a key is required, so "{\"a\":1,}" fails here with "Key expected".
        throw xError("Key expected");
      }
      String vKey = xReadString();
      xSkipSpaces();
      if (!xNextIs(':')) {
        throw xError("':' expected");
      }
      // With a duplicate key, the later value replaces the earlier one, and the LinkedHashMap
      // keeps the key in its first position.
      vObj.put(vKey, xReadValue());
      xSkipSpaces();
      if (xNextIs('}')) {
        return vObj;
      }
      if (!xNextIs(',')) {
        throw xError("',' or '}' expected");
      }
    }
  }

  protected List<Object> xReadArray() throws Exception {
    List<Object> vArray = new ArrayList<Object>();
    fOffset++; // '['
    xSkipSpaces();
    if (xNextIs(']')) {
      return vArray;
    }
    while (true) {
      // A trailing comma, as in "[1,]", reaches the number reader on ']' and fails with "Json
      // value expected".
      vArray.add(xReadValue());
      xSkipSpaces();
      if (xNextIs(']')) {
        return vArray;
      }
      if (!xNextIs(',')) {
        throw xError("',' or ']' expected");
      }
    }
  }

  protected String xReadString() throws Exception {
    StringBuilder vBuf = new StringBuilder();
    int vLen = fJson.length();
    fOffset++; // '"'
    while (fOffset < vLen) {
      char vC = fJson.charAt(fOffset++);
      if (vC == '"') {
        return vBuf.toString();
      }
      if (vC != '\\') {
        vBuf.append(vC);
        continue;
      }
      if (fOffset >= vLen) {
        // A backslash at the end of the text falls through to "Unterminated string".
        break;
      }
      vC = fJson.charAt(fOffset++);
      switch (vC) {
        case 'n' : vBuf.append('\n'); break;
        case 't' : vBuf.append('\t'); break;
        case 'r' : vBuf.append('\r'); break;
        case 'b' : vBuf.append('\b'); break;
        case 'f' : vBuf.append('\f'); break;
        case 'u' :
          if (fOffset + 4 > vLen) {
            throw xError("Bad unicode escape");
          }
          vBuf.append((char) Integer.parseInt(fJson.subSequence(fOffset, fOffset + 4).toString(), 16));
          fOffset += 4;
          break;
        default :
          // \" \\ \/ : le caractère lui-même.
          vBuf.append(vC);
      }
    }
    throw xError("Unterminated string");
  }

  protected Number xReadNumber() throws Exception {
    int vStart = fOffset;
    int vLen = fJson.length();
    boolean vDecimal = false;
    while (fOffset < vLen) {
      char vC = fJson.charAt(fOffset);
      // The scan is lenient and accepts any run of digits, signs, dots and exponents; Long or
      // Double parsing decides whether it is valid, so "1-2" is rejected as a bad number.
      if (vC == '.' || vC == 'e' || vC == 'E') {
        vDecimal = true;
      } else if (!(vC >= '0' && vC <= '9') && vC != '-' && vC != '+') {
        break;
      }
      fOffset++;
    }
    if (vStart == fOffset) {
      throw xError("Json value expected");
    }
    String vNum = fJson.subSequence(vStart, fOffset).toString();
    try {
      if (!vDecimal) {
        try {
          // "12" becomes Long 12; "99999999999999999999" overflows the long and is read again as
          // Double 1.0E20.
          return Long.valueOf(vNum);
        } catch (NumberFormatException e) {
          // Entier trop grand pour un long.
        }
      }
      return Double.valueOf(vNum);
    } catch (NumberFormatException e) {
      throw xError("Bad number '" + vNum + "'");
    }
  }

  protected void xReadWord(String pWord) throws Exception {
    int vEnd = fOffset + pWord.length();
    if (vEnd > fJson.length() || !pWord.contentEquals(fJson.subSequence(fOffset, vEnd))) {
      throw xError("Json value expected");
    }
    fOffset = vEnd;
  }

  /**
   * The character is consumed only when it matches, so callers can test several characters in
   * turn.
   */
  protected boolean xNextIs(char pChar) {
    if (fOffset < fJson.length() && fJson.charAt(fOffset) == pChar) {
      fOffset++;
      return true;
    }
    return false;
  }

  protected void xSkipSpaces() {
    while (fOffset < fJson.length() && Character.isWhitespace(fJson.charAt(fOffset))) {
      fOffset++;
    }
  }

  /**
   * Returned rather than thrown, so callers write throw xError(...) and the compiler sees that the
   * branch ends.
   */
  protected Exception xError(String pMsg) {
    return new Exception("Parsing json failed at offset " + fOffset + ": " + pMsg);
  }
}
