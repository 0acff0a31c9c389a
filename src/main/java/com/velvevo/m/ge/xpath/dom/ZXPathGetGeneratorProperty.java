/*
 * XPath extension function returning a property of the generator attached to the current dialog's
 * context, looked up by the string value of its first argument. If the generator has no value for
 * that key, the optional second argument is evaluated and returned unchanged, so its XPath type is
 * kept. Without a second argument the result is XOBJECT_NULL.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class ZXPathGetGeneratorProperty extends ZXPath{
	
	protected Expression fArgKeyProp = null;
	protected Expression fArgDefaultValueIfNone = null;
	
	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		if (pArgNum < 1 || pArgNum > 2) {
			throw new WrongNumberArgsException("1 or 2");
		}
	}
	
	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(pArgNum==0){
			fArgKeyProp = pArg;
		} else if (pArgNum==1){
			fArgDefaultValueIfNone = pArg;
		} else throw new WrongNumberArgsException("1 or 2"); 
	}
	
  @Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetDialogFromCtx(pCtx);
  	// Any context other than HContextGenerator makes this cast throw ClassCastException.
  	HContextGenerator vContext = (HContextGenerator) vDialog.hGetContext();
  	IGenerator vGenerator = vContext.hGetGenerator();
  	String vKey = fArgKeyProp.execute(pCtx).str();
  	Object vValue = vGenerator.getProperty(vKey);
  	if(vValue == null){
  		// The default is evaluated only on a miss, so any side effects of that expression happen
  		// only then.
  		if(fArgDefaultValueIfNone != null) return fArgDefaultValueIfNone.execute(pCtx);
  		return XOBJECT_NULL;
  	} else {
  		return XObject.create(vValue);
  	}
	} 	
	
}
