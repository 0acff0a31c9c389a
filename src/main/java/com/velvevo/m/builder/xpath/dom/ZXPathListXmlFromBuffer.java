/*
 * Serialises the values of a named context buffer as a small XML string, as a one-argument XPath
 * function. The argument names a buffer looked up in the dialog's context. If that buffer holds a
 * Map, each value's string form goes between <item> tags inside <liste>, in the map's iteration
 * order.
 */
package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.Iterator;
import java.util.Map;

public class ZXPathListXmlFromBuffer extends ZXPath {

  protected  Expression fArg = null;
  private static final long serialVersionUID = -2540327117446112L;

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
    String bufname = wGetAsString(xctx,fArg.execute(xctx));
    StringBuffer result = new StringBuffer(256);
    Object val = ((IHContextBuffers)wGetDialogFromCtx(xctx).hGetContext()).getBuffer(bufname);
    result.append("<liste>");
    // Any other buffer value, including no buffer at all, yields just "<liste></liste>".
    if(bufname != null && val instanceof Map) {
    	Iterator<?> lIterItems =  ((Map<?,?>)val).values().iterator();
    	while(lIterItems.hasNext()) {
    		result.append("<item>");
    		// The value is appended verbatim through its string form, so a null value appears as
    		// the text null.
    		result.append(lIterItems.next());
    		result.append("</item>");
    	}
    }
    result.append("</liste>");
    return new XString(result.toString());
  }
}
