/*
 * Takes no arguments and returns, as a node set, every generator node that
 * HModelGenerator.listAllGenerators collects. The search starts from the agent the current dialog
 * reaches at path "/@@". Nodes keep the order in which they were added to the list.
 */
package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.builder.gen.HModelGenerator;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Liste les generateurs de tous les modeles disponibles
 */
public class ZXPathListGenerators extends ZXPath {
	private static final long serialVersionUID = -375618813502791331L;

	/**
	 * Reports that evaluating this function does not leave the context subtree.
	 */
	public boolean canTraverseOutsideSubtree() {
		return false;
	}

	@Override
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum!=0) {
      throw new WrongNumberArgsException("0");
    }
	}

	@Override
	public void setArg(Expression exp, int argNum) throws WrongNumberArgsException {
		throw new WrongNumberArgsException("0");
	}

	@Override
	public XObject xExecute(XPathContext xctx) throws Exception {
    List<Node> result = new ArrayList<Node>();
    IWADialog dialog = (IWADialog) this.wGetDialogFromCtx(xctx);
    // The result list is filled in place. The string list passed with it starts empty and is
    // discarded afterwards.
    HModelGenerator.listAllGenerators(new ArrayList<String>(),result,dialog.hGoToAgent("/@@"),dialog);
    NodeSet res = new NodeSet();
    if (result != null) {
    	for (int i=0; i<result.size(); i++) {
    		res.addElement((Node)result.get(i));
    	}
    }
    return new XNodeSet(res);
	}
}
