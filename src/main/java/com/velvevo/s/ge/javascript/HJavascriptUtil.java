/*
 * Static helpers that write JavaScript source text into StringBuffers. They escape text for a
 * JavaScript string literal or an HTML attribute, insert an expression according to its mime kind
 * and write if/else blocks around it.
 */
package com.velvevo.s.ge.javascript;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HEncodingXml;

public class HJavascriptUtil {

	public static final String hGetJsInXmlAttr(String pIn) throws Exception {
		// The capacity leaves room for escapes: 100 input characters reserve 120.
		StringBuffer buf = new StringBuffer((int) (pIn.length() * 1.1 + 10));
		HEncodingXml.hWriteAttributHtmlValue(buf, pIn);
		return buf.toString();
	}

	public static final String hGetJsString(String pIn) {
		// With 100 input characters the capacity is 115.
		StringBuffer buf = new StringBuffer((int) (pIn.length() * 1.1 + 5));
		hWriteJsString(buf, pIn);
		return buf.toString();
	}

	/**
	 * For "expression" the text is appended as is. For "function" the body is wrapped in an
	 * immediately called function, so "return 1;" becomes "{f:function(){return 1;}}.f()". Any
	 * other mime throws, quoting the mime and the text.
	 */
	public static final void hWriteExpression(StringBuffer pDest, String pIn, String pMime) throws Exception {
		if (pMime == "text/javascript,expression") {
			pDest.append(pIn);
		} else if (pMime == "text/javascript,function") {
			pDest.append("{f:function(){");
			pDest.append(pIn);
			pDest.append("}}.f()");
		} else {
			throw HLogMgr.hNewException ("le Mime '"+pMime+"' est inconnu pour l'expression '"+pIn+"'.");
		}
	}

	/**
	 * For the expression "a", mime expression, then "x()" and else null, the output is
	 * "if(a){x()}". The else block is written only when pElse is not null.
	 */
	public static final void hWriteIf(StringBuffer pDest, String pExpression, String pMime, String pThen, String pElse) throws Exception {
		pDest.append("if(");
		hWriteExpression(pDest, pExpression, pMime);
		pDest.append("){");
		pDest.append(pThen);
		pDest.append("}");
		if (pElse != null) {
			pDest.append("else{");
			pDest.append(pElse);
			pDest.append("}");
		}
	}

	/**
	 * Quotes, apostrophes, backslashes, newlines and tabs are escaped, so a"b becomes a\"b. No
	 * surrounding quotes are added.
	 */
	public static final void hWriteJsString(StringBuffer pDest, String pIn) {
		for (int i = 0; i < pIn.length(); i++) {
			char c = pIn.charAt(i);
			switch (c) {
			case '"':
				pDest.append("\\\"");
				break;
			case '\'':
				pDest.append("\\'");
				break;
			case '\\':
				pDest.append("\\\\");
				break;
			// Carriage returns are dropped, so CRLF comes out as a single \n.
			case '\r':
				break;
			case '\n':
				pDest.append("\\n");
				break;
			case '\t':
				pDest.append("\\t");
				break;
			default:
				pDest.append(c);
				break;
			}
		}
	}

}
