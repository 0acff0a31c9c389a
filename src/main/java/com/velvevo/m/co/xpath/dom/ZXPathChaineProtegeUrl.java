/*
 * Provides a one-argument XPath extension function that turns its argument into a string and
 * form-URL-encodes it with ISO-8859-1 as the byte charset.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.net.URLEncoder;

public class ZXPathChaineProtegeUrl extends ZXPath {
	
	protected Expression fArg = null;
	
	public boolean canTraverseOutsideSubtree() {
		return fArg.canTraverseOutsideSubtree();
	}
	
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 1) {
			throw new WrongNumberArgsException("1");
		}
	}
	
	public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
		if (0 == argNum) {
			fArg = arg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}
	
	public XObject xExecute(XPathContext xctxt) throws Exception {
		String data = wGetAsString(xctxt, fArg.execute(xctxt));
		// Spaces become '+', and bytes other than letters, digits and ".-*_" become %XX. For
		// example, "a b&é" gives "a+b%26%E9".
		String result = URLEncoder.encode(data, "iso-8859-1");
		return new XString(result);
	}
	
	private static final long serialVersionUID = 1339390657805231861L;
}
