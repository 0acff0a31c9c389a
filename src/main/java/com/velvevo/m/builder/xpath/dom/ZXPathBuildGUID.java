/*
 * Turns one string argument into a deterministic 36-character GUID-shaped hex string, for use as
 * an XPath function. Each letter, folded to lower case, becomes a digit from 1 to 26 of a base-30
 * number. Any other character counts as 0 and logs a warning. The number is reduced modulo 2^128
 * and its 32 hex digits fill the 8-4-4-4-12 groups, lowest digit first, so equal codes always give
 * equal GUIDs.
 */
package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.math.BigInteger;

/**
 * Genere un guid de 36 caracteres (8-4-4-4-12) de la forme 88888888-4444-4444-4444-444444444444.
 * <br />Le GUID est calcule de maniere deterministe selon un code alphabetique. On commence
 * <br />par passer le code en base 30 dans un BigInteger. Puis on prend le modulo 2^128.
 * <br />Puis on ecrit les chiffres en base 16 dans le format GUID.
 */
public class ZXPathBuildGUID extends ZXPath {

  protected Expression fArg = null;
  /**
   * Cached BigInteger constants 0 to 30: index 30 is the base and indexes 1 to 26 are the letter
   * values.
   */
  protected static BigInteger[] sBigsInt = new BigInteger[31];
  static {
    sBigsInt[0] = BigInteger.ZERO;
    for(int i=1; i<sBigsInt.length; i++) sBigsInt[i]=BigInteger.valueOf(i);
  }
  /**
   * Equals 16^32 = 2^128, so after the modulo the value fits in exactly the 32 hex digits that the
   * layout consumes.
   */
  protected static BigInteger sMax = sBigsInt[16].pow(32);
  protected static  char[] sHexaChars = new char[16];
  static {
    sHexaChars[0] = '0';sHexaChars[1] = '1';
    sHexaChars[2] = '2';sHexaChars[3] = '3';
    sHexaChars[4] = '4';sHexaChars[5] = '5';
    sHexaChars[6] = '6';sHexaChars[7] = '7';
    sHexaChars[8] = '8';sHexaChars[9] = '9';
    sHexaChars[10] = 'A';sHexaChars[11] = 'B';
    sHexaChars[12] = 'C';sHexaChars[13] = 'D';
    sHexaChars[14] = 'E';sHexaChars[15] = 'F';
  }
  private static final long serialVersionUID = -2540327168347446112L;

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
    String code = wGetAsString(xctx,fArg.execute(xctx));
    StringBuffer res = new StringBuffer(36);
    BigInteger big = BigInteger.ZERO;
    // For "ab": a=1 and b=2, so big = (0*30+1)*30+2 = 32. An empty code leaves big at 0 and gives
    // all zeros.
    for(int i=0; i<code.length();i++) {
      char c = Character.toLowerCase(code.charAt(i));
      int val = c - 'a' + 1;
      // Characters below 'a' give a negative value and those above 'z' give more than 26 ('0'
      // gives -48). Both fall back to 0.
      if (val < 0 || val > 26) {
        val = 0;
        HLogMgr.hPublishException(new StringBuffer().append("Le caractère '").append(c).append("' est interdit dans le code de l'atelier ").append(code).append(".").toString(), "Warning");
      }
      big = big.multiply(sBigsInt[30]).add(sBigsInt[val]);
    }
		big = big.mod(sMax);
    BigInteger bigRes;
    BigInteger base16 = sBigsInt[16];
    // Digits come out least significant first: 32 yields '0' then '2', so "ab" gives
    // 02000000-0000-0000-0000-000000000000.
    for(int i=0; i<8; i++) {
      bigRes = big.mod(base16);
      res.append(sHexaChars[bigRes.intValue()]);
      // big is never negative, so subtracting the remainder before dividing gives the same
      // quotient as a plain divide.
      big = (big.subtract(bigRes)).divide(base16);
    }
    for(int i=0; i<3; i++) {
      res.append('-');
      for(int i2=0; i2<4; i2++) {
        bigRes = big.mod(base16);
        res.append(sHexaChars[bigRes.intValue()]);
        big = (big.subtract(bigRes)).divide(base16);
      }
    }
    res.append('-');
    for(int i2=0; i2<12; i2++) {
      bigRes = big.mod(base16);
      res.append(sHexaChars[bigRes.intValue()]);
      big = (big.subtract(bigRes)).divide(base16);
    }
    return new XString(res.toString());
  }
}
