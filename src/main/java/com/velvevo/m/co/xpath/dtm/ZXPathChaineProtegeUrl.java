/*
 * Implements a one-argument XPath function that converts its argument to a string and returns it
 * form-URL-encoded by java.net.URLEncoder, wrapped in an XString.
 */
package com.velvevo.m.co.xpath.dtm;

import java.net.URLEncoder;
import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

@SuppressWarnings("unchecked")
public class ZXPathChaineProtegeUrl extends ZXPath
{
	
	protected Expression fArg = null;

	private static final long	serialVersionUID	= 1339390657805231861L;

	public ZXPathChaineProtegeUrl()
	{
		super();
	}

	public boolean canTraverseOutsideSubtree()
	{
		return fArg.canTraverseOutsideSubtree();
	}

	public void checkNumberArgs(int argNum) throws WrongNumberArgsException
	{
		if (argNum != 1)
			throw new WrongNumberArgsException("1");
	}

	public void fixupVariables(Vector vars, int globalsSize)
	{
		super.fixupVariables(vars, globalsSize);
		fArg.fixupVariables(vars, globalsSize);
	}

	public void setArg(Expression arg, int num)
			throws WrongNumberArgsException
	{
		if (0 == num)
			fArg = arg;
		else
			throw new WrongNumberArgsException("1");
	}

	public XObject xExecute(XPathContext xctxt) throws Exception
	{
		XObject arg0 = fArg.execute(xctxt);
		String chaine = wGetAsString(xctxt, arg0);
		String encodeChaine = null;
        // With ISO-8859-1 each character becomes one byte before encoding, so "é" gives %E9 and a
        // space gives +. Characters outside that charset are replaced during the byte conversion
        // rather than rejected.
        String encoding = "iso-8859-1";
        encodeChaine = URLEncoder.encode(chaine, encoding);
        XString result = new XString(encodeChaine);
        return result;
	}
}
