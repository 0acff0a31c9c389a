/*
 * XPath extension function that resolves its single argument to an agent. It returns that agent's
 * unique identifier, computed by the generator of the current dialog's context, as a string.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathIdExportAgent extends ZXPath {

	protected Expression fArgAgent = null;

	@Override
	public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
		// Un agent en paramètre
		if (pArgNum != 1) {
			throw new WrongNumberArgsException("1");
		}
	}

	@Override
	public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
		if (0 == pArgNum) {
			fArgAgent = pArg;
		} else {
			throw new WrongNumberArgsException("1");
		}
	}

	@Override
	public XObject xExecute(XPathContext pCtx) throws Exception {
		// When wGetRefAgent resolves nothing, the call returns the empty string directly.
		IWAgent vAgent = wGetRefAgent(pCtx, fArgAgent.execute(pCtx));
		if (vAgent != null) {
			// Any failure while computing the id, including a context that is not an
			// HContextGenerator, is logged and turned into the empty string.
			try {
				return new XString(((HContextGenerator) wGetDialogFromCtx(pCtx).hGetContext()).hGetGenerator().wGetIdUnique(vAgent));
			} catch (Exception e) {
				HLogMgr.hPublishException(e);
			}
		}
		return XString.EMPTYSTRING;
	}

}
