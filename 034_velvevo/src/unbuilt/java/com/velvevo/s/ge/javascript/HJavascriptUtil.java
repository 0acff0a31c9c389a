/*
 * Builds JavaScript source text in StringBuffers: it escapes strings for literals or XML
 * attributes, makes a function body usable as an expression, and writes if/else statements whose
 * condition goes through hWriteExpression.
 */
package com.velvevo.s.ge.javascript;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;

public class HJavascriptUtil {

  public static final String hGetJsInXmlAttr(String pString){
    // Extra capacity leaves room for escapes, e.g. a 100-char string gets 120.
    StringBuffer vBuf=new StringBuffer((int)(1.1*pString.length()+10));
    HEncodingXml.hWriteAttributHtmlValue(vBuf, pString);
    return vBuf.toString();
  }

  public static final String hGetJsString(String pString){
    StringBuffer vBuf=new StringBuffer((int)(1.1*pString.length()+5));
    hWriteJsString(vBuf, pString);
    return vBuf.toString();
  }

  public static final void hWriteExpression(StringBuffer pBuf, String pExp, String pMime) throws Exception{
    if (pMime=="text/javascript,expression") pBuf.append(pExp);
    else if (pMime=="text/javascript,function") {
      // Wrapping the body in an object's function called at once lets code with return statements
      // act as one expression.
      pBuf.append("{f:function(){");
      pBuf.append(pExp);
      pBuf.append("}}.f()");
    } else throw HLogMgr.hNewException("le Mime '"+pMime+"' est inconnu pour l'expression '"+pExp+"'.");
  }

  public static final void hWriteIf(StringBuffer pBuf, String pCondition, String pMimeCondition, String pBlockTrue, String pBlockFalse) throws Exception{
    pBuf.append("if(");
    hWriteExpression(pBuf, pCondition, pMimeCondition);
    pBuf.append("){");
    pBuf.append(pBlockTrue);
    pBuf.append("}");
    // The else block is written only when a false branch is given.
    if (pBlockFalse!=null) {
      pBuf.append("else{");
      pBuf.append(pBlockFalse);
      pBuf.append("}");
    }
  }

  /**
   * Adds no surrounding quotes, so the caller must write them around the escaped text.
   */
  public static final void hWriteJsString(StringBuffer pBuf,String pString) {
    for(int i=0;i<pString.length();i++) {
      char vCar=pString.charAt(i);
      switch(vCar) {
      case '\n':
        pBuf.append("\\n");
        break;
      case '\r':
        // Carriage returns are dropped, so "a\r\nb" becomes a\nb.
        break;
      case '\t':
        pBuf.append("\\t");
        break;
      case '\\':
        pBuf.append("\\\\");
        break;
      case '\"':
        pBuf.append("\\\"");
        break;
      case '\'':
        pBuf.append("\\\'");
        break;
      default:
        pBuf.append(vCar);
      }
    }     
  }

}
