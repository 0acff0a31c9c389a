/*
 * Turns a path argument into an XML listing of a folder tree. xExecute trims the evaluated path,
 * asks the export dialog's generator to resolve it against the current agent and to fetch the
 * matching source, then builds a new DOM document from that source. xPublishSource walks the
 * source recursively, turning it into nested folder and file elements, each named after its
 * source. Any exception is wrapped with a log message and rethrown.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ZXPathScanFolder extends ZXPath {

	protected Expression fArg = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		if (argNum != 1) {
			throw new WrongNumberArgsException("1");
		}
	}

	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) fArg = arg;
		else throw new WrongNumberArgsException("1");
	}

	public XObject xExecute(XPathContext context) throws Exception {
		final String path = fArg.execute(context).str().trim();
		try {
			// The cast requires the context dialog to be an export dialog; otherwise the
			// ClassCastException is caught below and wrapped like any other failure.
			IWADialogExport agent = (IWADialogExport) wGetDialogFromCtx(context);
			String sourceUrl = agent.hGetGenerateur().resolveXxxPath(path, agent, wGetAgentFromCtx(context));
			IHSource source = agent.hGetGenerateur().getSourceFromXxxUri(sourceUrl, agent);
			// An unresolved path yields null here, not an empty node set.
			if (source == null) return null;
			DocumentImpl doc = new DocumentImpl();
			// The document itself is the parent, so the top folder or file becomes the document
			// element.
			xPublishSource(source, doc, doc);
			return new XNodeSet(doc);
		} catch (Exception e) {
			throw (Exception) HLogMgr.hAddMessage(e, "Echec à la construction du contenu d'un dossier.");
		}
	}

	static public void xPublishSource(IHSource source, Document doc, Node nodeFath) throws Exception {
		// Only status 1 (file) and 2 (folder) produce an element; any other status adds nothing.
		switch (source.hGetStatus()) {
			case 1 :
				Element node = doc.createElement("file");
				node.setAttribute("name", source.hGetName());
				nodeFath.appendChild(node);
				break;
			case 2 :
				node = doc.createElement("folder");
				node.setAttribute("name", source.hGetName());
				List l = new ArrayList();
				source.hListSourceChilds(l);
				for (int i = 0; i < l.size(); i++) {
					IHSource child = (IHSource) l.get(i);
					xPublishSource(child, doc, node);
				}
				nodeFath.appendChild(node);
				break;
		}
	}
}
