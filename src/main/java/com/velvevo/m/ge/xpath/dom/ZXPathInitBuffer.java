/*
 * XPath extension function that sets or clears a named buffer in the current dialog's context,
 * which must implement IHContextBuffers. The first argument gives the key and the optional second
 * gives the object to store.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.context.IHContextBuffers;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathInitBuffer extends ZXPath{

	protected Expression fArgKeyBuffer=null;
	protected Expression fArgImplBuffer=null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if(pArgNum<1 || pArgNum > 2) throw new WrongNumberArgsException("1 or 2");
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(pArgNum==0){
			fArgKeyBuffer = pArg;
		} else if(pArgNum == 1){
			fArgImplBuffer = pArg;
		} else throw new WrongNumberArgsException("1 or 2");
	}
	
  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetDialogFromCtx(pCtx);
  	IHContextBuffers vContext = (IHContextBuffers) vDialog.hGetContext();
  	String vKey = fArgKeyBuffer.execute(pCtx).str();
  	Object vObj = (fArgImplBuffer != null) ? fArgImplBuffer.execute(pCtx).object() : null;
  	// If there is no second argument, or it evaluates to a null object, the buffer under the key
  	// is removed rather than stored as null.
  	if(vObj == null) vContext.removeBuffer(vKey);
  	else vContext.putBuffer(vKey, vObj);
  	// The function is called for its side effect, so it always returns XOBJECT_NULL.
  	return XOBJECT_NULL;
	}

}
