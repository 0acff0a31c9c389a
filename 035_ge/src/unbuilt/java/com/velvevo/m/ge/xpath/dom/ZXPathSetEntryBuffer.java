/*
 * Stores an entry, with an optional value, into a keyed buffer of the dialog's context, and
 * returns the store's boolean result as an XPath boolean. Arguments are the buffer key, the entry,
 * then the optional value.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathSetEntryBuffer extends ZXPath {

  protected Expression fArgKeyBuffer = null;
	protected Expression fArgEntry = null;
  protected Expression fArgEntryValue = null;

  private static final long serialVersionUID = -8529330967233435012L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The value argument is optional, so it may still be null when only two arguments were given.
    return fArgKeyBuffer.canTraverseOutsideSubtree()
         || fArgEntry.canTraverseOutsideSubtree()
         || (fArgEntryValue != null 
         && fArgEntryValue.canTraverseOutsideSubtree());
  }

  /**
	 * Check that the number of args to the function is correct.
	 * 
	 * @param argNum
	 *          The number of arguments that this function was called with.
	 * 
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum < 2 || argNum > 3) {
			throw new WrongNumberArgsException("2 or 3");
		}
	}

	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
	  if(num == 0)
      fArgKeyBuffer = arg;
	  else if (num == 1)
			fArgEntry = arg;
		else if (num == 2)
			fArgEntryValue = arg;
		else throw new WrongNumberArgsException("2 or 3");
	}

	public XObject xExecute(XPathContext context) throws Exception {
    IHContextBuffers ctx = (IHContextBuffers)wGetDialogFromCtx(context).hGetContext();
    // object() passes the raw evaluated result, so node sets or numbers reach the buffer unchanged
    // rather than as strings.
    Object entry = fArgEntry.execute(context).object();
    // Without a third argument the entry is stored with a null value.
    Object entryValue = fArgEntryValue != null 
                           ? fArgEntryValue.execute(context).object()
                           : null;
    // The key is evaluated last, after the entry and the value.
    return ctx.setEntryBuffer(fArgKeyBuffer.execute(context).str(), entry, entryValue) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
	}
  
}
