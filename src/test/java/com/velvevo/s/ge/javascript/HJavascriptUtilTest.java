/*
 * Checks HJavascriptUtil's escaping of strings for JavaScript literals and its writing of
 * expressions according to their mime.
 */
package com.velvevo.s.ge.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * What the generated pages' scripts get: strings escaped for a JavaScript literal, expressions written by their mime.
 */
class HJavascriptUtilTest {

  @Test
  void escapesStringsAndWritesExpressionsByMime() throws Exception {
    // Quotes and backslashes gain a backslash, newline and tab become \n and \t, and the \r before
    // the newline is dropped.
    assertEquals("l\\'été \\\"x\\\"\\n\\tc:\\\\d", HJavascriptUtil.hGetJsString("l'été \"x\"\r\n\tc:\\d"));
    StringBuffer vBuf = new StringBuffer();
    HJavascriptUtil.hWriteExpression(vBuf, "a>1", "text/javascript,expression");
    vBuf.append(';');
    HJavascriptUtil.hWriteExpression(vBuf, "return 2;", "text/javascript,function");
    // A function body is wrapped in an object literal whose f is called at once, so the result is
    // what it returns; an expression is copied as is.
    assertEquals("a>1;{f:function(){return 2;}}.f()", vBuf.toString());
    // 'text/plain' is refused with an exception.
    assertThrows(Exception.class, () -> HJavascriptUtil.hWriteExpression(new StringBuffer(), "x", "text/plain"));
  }
}
