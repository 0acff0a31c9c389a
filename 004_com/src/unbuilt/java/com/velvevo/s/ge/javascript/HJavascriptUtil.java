/*
 * Helpers that build JavaScript source text: escaped bodies for string literals, text passed
 * through HEncodingXml's attribute writer, and if statements whose condition hWriteExpression
 * builds from a mime code. hGetJsString delegates to hWriteJsString, and hWriteIf delegates its
 * condition to hWriteExpression.
 */
package com.velvevo.s.ge.javascript;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import eu.velvevo.fw.log.LogMgr;

import java.io.IOException;

public class HJavascriptUtil {
	public static final String hGetJsInXmlAttr(String pStr){
		// Capacity is the length plus ten percent plus ten, so 100 characters start a 120-char
		// buffer; an IOException from the encoder is dropped and whatever was written is returned.
		StringBuilder vBuilder = new StringBuilder((int) ((pStr.length() * 1.1) + 10));
		try {
			HEncodingXml.hWriteAttributHtmlValue(vBuilder, pStr);
		} catch (IOException e) {
		}
		return vBuilder.toString();
	}

	public static final String hGetJsString(String pStr) {
		// Same sizing with five spare chars: 100 characters give 115.
		StringBuilder vBuilder = new StringBuilder((int) ((pStr.length() * 1.1) + 5));
		hWriteJsString(vBuilder, pStr);
		return vBuilder.toString();
	}

	/**
	 * The mime picks the output: the expression form is appended as is, and the function form
	 * wraps a body in an object method called at once, so return 1; becomes {f:function(){return
	 * 1;}}.f(); any other mime throws.
	 */
	public static final void hWriteExpression(StringBuilder pBuilder, String pExpression, String pMime) throws Exception {
		if (pMime == "text/javascript,expression") {
			pBuilder.append(pExpression);
		} else if (pMime == "text/javascript,function") {
			pBuilder.append("{f:function(){");
			pBuilder.append(pExpression);
			pBuilder.append("}}.f()");
		} else {
			throw LogMgr.newException("le Mime '" + pMime + "' est inconnu pour l'expression '" + pExpression + "'.");
		}
	}

	public static final void hWriteIf(StringBuilder pBuilder, String pExpression, String pMime, String pThen, String pElse) throws Exception {
		pBuilder.append("if(");
		hWriteExpression(pBuilder, pExpression, pMime);
		pBuilder.append("){");
		pBuilder.append(pThen);
		pBuilder.append("}");
		if (pElse != null) {
			pBuilder.append("else{");
			pBuilder.append(pElse);
			pBuilder.append("}");
		}
	}

	/**
	 * Ecrit la chaîne échappée pour un littéral de chaîne JavaScript (les '\r' sont supprimés).
	 */
	public static final void hWriteJsString(Appendable pBuilder, String pStr) {
		try {
			// Each char is handled on its own, so the text It's followed by a newline becomes
			// It\'s\n, usable inside either single or double quotes.
			for (int i = 0; i < pStr.length(); i++) {
				char vChar = pStr.charAt(i);
				switch (vChar) {
				case '\n':
					pBuilder.append("\\n");
					break;
				case '\r':
					// rien
					break;
				case '\t':
					pBuilder.append("\\t");
					break;
				case '\"':
					pBuilder.append("\\\"");
					break;
				case '\'':
					pBuilder.append("\\'");
					break;
				case '\\':
					pBuilder.append("\\\\");
					break;
				default:
					pBuilder.append(vChar);
				}
			}
		} catch (IOException e) {
			LogMgr.publishException(e);
		}
	}

}
