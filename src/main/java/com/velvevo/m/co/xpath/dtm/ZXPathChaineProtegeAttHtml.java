/*
 * Implements a one-argument XPath function that converts its argument to a string through
 * wGetAsString, writes it through HEncodingXml.hWriteAttributHtmlValue, and returns the written
 * text as an XString. Its only state is the argument expression that setArg stores at position 0.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.s.fw.util.xml.HEncodingXml;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

@SuppressWarnings("unchecked")
public class ZXPathChaineProtegeAttHtml extends ZXPath
{
	
	protected Expression fArg = null;

	private static final long	serialVersionUID	= 1339390657805231861L;

	public ZXPathChaineProtegeAttHtml()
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
		
		// The initial capacity is 10% above the input length plus 5 to leave room for escapes, so
		// 100 characters give 115. The buffer still grows if more space is needed.
		StringBuffer strBuff = new StringBuffer((int)(chaine.length()*1.1 + 5));
		HEncodingXml.hWriteAttributHtmlValue(strBuff, chaine);
		XString result = new XString(strBuff.toString());
		return result;
	}
}
