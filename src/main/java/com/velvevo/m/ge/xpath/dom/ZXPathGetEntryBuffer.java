/*
 * XPath extension function that reads a buffer held by the current dialog's context. With one
 * argument it returns the whole buffer stored under a key, and with two it returns one entry of
 * that buffer. checkNumberArgs validates the count, setArg stores each argument expression by
 * position, and xExecute evaluates them against the XPath context at each call.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathGetEntryBuffer extends ZXPath{
	
	protected Expression fArgKeyBuffer=null;
	protected Expression fArgEntryBuffer=null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum < 1 || pArgNum > 2) {
			throw new WrongNumberArgsException("1 or 2");
		}
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(pArgNum==0){
			fArgKeyBuffer = pArg;
		} else if (pArgNum==1){
			fArgEntryBuffer = pArg;
		} else throw new WrongNumberArgsException("1 or 2"); 
	}

  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetDialogFromCtx(pCtx);
  	// The dialog context must implement IHContextBuffers, or this cast throws ClassCastException.
  	IHContextBuffers vContext = (IHContextBuffers) vDialog.hGetContext();
  	String vKey = fArgKeyBuffer.execute(pCtx).str();
  	Object vEntry = fArgEntryBuffer != null ? fArgEntryBuffer.execute(pCtx).object() : null;
  	Object vResult = null;
  	// The second argument is optional. If it is absent, or evaluates to a null object, the lookup
  	// falls back to the whole buffer.
  	if(vEntry == null) vResult = vContext.getBuffer(vKey);
  	else vResult = vContext.getEntryBuffer(vKey, vEntry);
  	// A missing buffer or entry yields XOBJECT_NULL.
  	return vResult == null ? XOBJECT_NULL : XObject.create(vResult);
	}
	
}
