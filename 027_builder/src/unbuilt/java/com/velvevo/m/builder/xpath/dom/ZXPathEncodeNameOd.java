package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.BitSet;

/**
 * XPath function of one argument. It escapes every character outside a-z, A-Z, 0-9, '-' and U+00C0
 * to U+00FF, writing each of its bytes in the platform default charset as _hh_.
 */
public class ZXPathEncodeNameOd extends ZXPath {

  protected Expression fArg = null;

  private static final long serialVersionUID = -2540327168347446112L;
  
  /**
   * Throw an exception if the number of args passed doesn't equal 1.
   * 
   * @param argNum
   *          number of arguments passed
   * @throws WrongNumberArgsException
   *           thrown if the number of args passed doesn't equal 1
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArg = arg;
    } else
      throw new WrongNumberArgsException("1");
  }
  
  static String dfltEncName = null;
 
  static BitSet dontNeedEncoding;
  static final int caseDiff = ('a' - 'A');
  static {
    dontNeedEncoding = new BitSet(256);
    int i;
    for (i = 'a'; i <= 'z'; i++) {
      dontNeedEncoding.set(i);
    }
    for (i = 'A'; i <= 'Z'; i++) {
      dontNeedEncoding.set(i);
    }
    for (i = '0'; i <= '9'; i++) {
      dontNeedEncoding.set(i);
    }
    // Together with the next loop this covers U+00C0 to U+00FF, including U+00D7 and U+00F7. '_'
    // is not in the set, so it is itself escaped as "_5f_".
    for (i = 0x00E0; i <= 0x00FF; i++) {
      dontNeedEncoding.set(i);
    }
    for (i = 0x00C0; i <= 0x00DF; i++) {
      dontNeedEncoding.set(i);
    }
    dontNeedEncoding.set('-');
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    String str = wGetAsString(xctxt, fArg.execute(xctxt));
    boolean needToChange = false;
    StringBuffer out = new StringBuffer(str.length());
    int c;
    int bufferSize = 10;
    ByteArrayOutputStream buf = new ByteArrayOutputStream(bufferSize);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf));

    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      if (dontNeedEncoding.get(c)) {
        out.append((char) c);
        needToChange = true;
      } else {
        try {
          if (needToChange) {
            // A fresh writer is made after a run of literal characters. Both writers write into
            // buf, which is reset after every escaped character.
            writer = new BufferedWriter(new OutputStreamWriter(buf));
            needToChange = false;
          }
          writer.write(c);
          /*
           * If this character represents the start of a Unicode surrogate pair, then pass in two characters. It's not clear what should be done if a bytes reserved in the
           * surrogate pairs range occurs outside of a legal surrogate pair. For now, just treat it as if it were any other character.
           */
          if (c >= 0xD800 && c <= 0xDBFF) {
            if (i + 1 < str.length()) {
              int d = str.charAt(i + 1);
              if (d >= 0xDC00 && d <= 0xDFFF) {
                writer.write(d);
                i++;
              }
            }
          }
          // Flushed per character so that buf holds exactly this character's bytes.
          writer.flush();
        } catch (IOException e) {
          // On an encoding failure the character is left out of the output.
          buf.reset();
          continue;
        }
        byte[] ba = buf.toByteArray();
        for (int j = 0; j < ba.length; j++) {
          out.append('_');
          // Masking with 0xF drops the sign extension of negative bytes, and forDigit yields
          // lowercase. Example: byte 0xE9 gives "_e9_", and with a UTF-8 default charset U+20AC
          // gives "_e2__82__ac_".
          out.append(Character.forDigit((ba[j] >> 4) & 0xF, 16));
          out.append(Character.forDigit(ba[j] & 0xF, 16));
          out.append('_');
        }
        buf.reset();
      }
    }
    return new XString(out.toString());
  }

}
