/*
 * XPath extension function building a composite identifier for the dialog given as its only
 * argument. It writes the unique id of each agent in that dialog's hierarchy, each followed by an
 * underscore, then the id of the dialog's own agent. The ids come from the generator of the dialog
 * running the XPath, not of the argument dialog. An unresolved or non-IWADialog argument, or any
 * failure, gives the empty string.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import java.util.Iterator;

public class ZXPathIdExportAgentHier extends ZXPath{
	
	protected Expression fArgDialog = null;
	
	public ZXPathIdExportAgentHier() {
		super();
	}

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Un dialogexport en paramètre
		if(pArgNum!=1) throw new WrongNumberArgsException("1");
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if(0 == pArgNum) fArgDialog = pArg;
		else throw new WrongNumberArgsException("1");
	}

  public XObject xExecute(XPathContext pCtx) throws Exception {
  	IHDialog vDialog = wGetRefDialog(pCtx, fArgDialog.execute(pCtx));
  	if(vDialog != null && vDialog instanceof IWADialog){
  		try{
	  		StringBuffer vBuf = new StringBuffer();
	  		IWAgent vAgent = null;
	  		// Hierarchy order is kept, so two ancestors give a_b_agent; an empty hierarchy gives
	  		// just the agent's id.
	  		Iterator vHierIt = ((IWADialog)vDialog).hGetHier().iterator();
	  		IGenerator vGen = ((HContextGenerator)wGetDialogFromCtx(pCtx).hGetContext()).hGetGenerator();
	  	 	while(vHierIt.hasNext()){
	  	 		// Every hierarchy element must be an IWAgent; anything else throws
	  	 		// ClassCastException, which is caught below and logged.
	  	 		vAgent = (IWAgent)vHierIt.next();
	  	 		vBuf.append(vGen.wGetIdUnique(vAgent));
	  	 		vBuf.append('_');
	  	 	}
	  	 	vBuf.append(vGen.wGetIdUnique( ((IWADialog)vDialog).hGetAgent()));
	  	 	return new XString(vBuf.toString());
  		} catch(Exception e){HLogMgr.hPublishException(e);}
  	}
  	return XString.EMPTYSTRING;
	}
	
}
