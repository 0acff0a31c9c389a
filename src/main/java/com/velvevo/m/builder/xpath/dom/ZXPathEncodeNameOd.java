/*
 * Encodes a string argument into a name built from a restricted set of characters, as an XPath
 * function. ASCII letters, digits, '-' and characters 192 to 255 are copied unchanged. Every other
 * character is written through a writer using the platform default charset, and each resulting
 * byte becomes an underscore, two lowercase hex digits and an underscore. A high surrogate
 * followed by a low surrogate is encoded as one unit.
 */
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

public class ZXPathEncodeNameOd extends ZXPath {

  protected Expression fArg = null;
  private static final long serialVersionUID = -2540327168347446112L;

  static BitSet dontNeedEncoding;
  static final int caseDiff = ('a' - 'A');
  static String dfltEncName = null;

  static {
    // Only codes 0 to 255 are marked; BitSet.get returns false for higher chars, so those are
    // always encoded.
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

    // a partir de 192
		for (i = 224; i <= 255; i++) {
      dontNeedEncoding.set(i);
    }
		for (i = 192; i <= 223; i++) {
      dontNeedEncoding.set(i);
    }
		dontNeedEncoding.set('-');
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }
  public void setArg(Expression exp, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArg = exp;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }
  public XObject xExecute(XPathContext xctx) throws Exception {
    String c = wGetAsString(xctx,fArg.execute(xctx));

    boolean needToChange = false;

    StringBuffer out = new StringBuffer(c.length());
    ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
    // The writer fills buf, which is flushed after each encoded character and reset once its bytes
    // are read, so every group of bytes belongs to one character.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buf));

    for (int i = 0; i < c.length(); i++) {
      char ch = c.charAt(i);
      if (dontNeedEncoding.get(ch)) {
        out.append((char) ch);
          needToChange = true;
      } else {
        try {
            if (needToChange) {
                writer = new BufferedWriter(new OutputStreamWriter(buf));
                needToChange = false;
            }
            writer.write(ch);

            /*
            * If this character represents the start of a Unicode
            * surrogate pair, then pass in two characters. A char
            * in the surrogate range outside of a legal surrogate
            * pair is treated as any other character.
            */
            if (ch >= 0xD800 && ch <= 0xDBFF) {
                if ((i+1) < c.length()) {
                    int d = (int)c.charAt(i+1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        writer.write(d);
                        i++;
                    }
                }
            }

            writer.flush();
        } catch(IOException e) {
            buf.reset();
            continue;
        }
        byte[] ba = buf.toByteArray();
        for (int j = 0; j < ba.length; j++) {
          out.append('_');
          // Masking after the shift drops sign extension, so byte 0xC3 (-61) gives 'c' then '3'.
          // With a UTF-8 default charset a space becomes _20_.
          char ch1 = Character.forDigit((ba[j] >> 4) & 0xF, 16);
          out.append(ch1);
          char ch2 = Character.forDigit(ba[j] & 0xF, 16);
          out.append(ch2);
          out.append('_');
        }
        buf.reset();
    	}
    }

    return new XString(out.toString());
  }

}
