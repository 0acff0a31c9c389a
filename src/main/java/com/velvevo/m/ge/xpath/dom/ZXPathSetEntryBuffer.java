/*
 * XPath extension function storing one entry in a named buffer of the current dialog's context. It
 * takes a key and an entry, plus an optional value, and returns XPath true or false according to
 * what setEntryBuffer reports.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XBoolean;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathSetEntryBuffer extends ZXPath{

	protected Expression fArgKeyBuffer=null;
	protected Expression fArgEntry=null;
	protected Expression fArgEntryValue=null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if(pArgNum<2 || pArgNum > 3) throw new WrongNumberArgsException("2 or 3");
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(pArgNum==0){
			fArgKeyBuffer = pArg;
		} else if (pArgNum==1){
			fArgEntry = pArg;
		} else if (pArgNum==2){
			fArgEntryValue = pArg;
		} else throw new WrongNumberArgsException("2 or 3"); 
	}

  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetDialogFromCtx(pCtx);
  	IHContextBuffers vContext = (IHContextBuffers) vDialog.hGetContext();
  	Object vEntry = fArgEntry.execute(pCtx).object();
  	// Without a third argument, null is passed as the value; its meaning is left to the context's
  	// setEntryBuffer.
  	Object vValue = (fArgEntryValue != null) ? fArgEntryValue.execute(pCtx).object() : null;
  	// The key is evaluated last, so arguments with side effects run in the order entry, value,
  	// key.
  	return vContext.setEntryBuffer(fArgKeyBuffer.execute(pCtx).str(), vEntry, vValue) ? XBoolean.S_TRUE : XBoolean.S_FALSE;
	}

}
