/*
 * Abstract base for the custom DOM XPath functions: subclasses implement xExecute, and execute
 * wraps it to turn null results into a shared XNull and non-transformer failures into
 * TransformerException. It also converts DOM nodes to strings and numbers. Resolver helpers turn
 * an argument XObject (string id, node-set or wrapped Java object) into an agent, dialog or
 * service. They fall back on the vAgent, vDialog and vService variables that the calling context
 * must bind. The ...FromCtx helpers throw when their variable is absent, so any string-id lookup
 * needs the matching variable in scope.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.agent.IWAgentLinker;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.s.fw.utils.HPoolBuffer;
import com.velvevo.xsldom.xml.utils.QName;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.Function;
import com.velvevo.xsldom.xpath.objects.XNull;
import com.velvevo.xsldom.xpath.objects.XNumber;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.core.agt.IAgent;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;

public abstract class ZXPath extends Function {
	/**
	 * Names of the XPath variables looked up in the XPathContext. vDialog, vAgent and vService are
	 * read by the ...FromCtx helpers and by execute's error logging; vArguments and vComp are not
	 * read in this class.
	 */
	public static final QName QNAME_VDIALOG = QName.getQNameFromString("vDialog");
	public static final QName QNAME_VAGENT = QName.getQNameFromString("vAgent");
	public static final QName QNAME_VSERVICE = QName.getQNameFromString("vService");
	public static final QName QNAME_VARGUMENTS = QName.getQNameFromString("vArguments");
	public static final QName QNAME_VCOMP = QName.getQNameFromString("vComp");
	/**
	 * Shared result constants. wGetAsNumber returns NUMBER_NAN's value for a missing argument, and
	 * execute returns XOBJECT_NULL in place of a Java null.
	 */
	public static final XNumber NUMBER_NAN = new XNumber(Double.NaN);
	public static final XNull XOBJECT_NULL = new XNull();
	private static final long serialVersionUID = -1097989806212570434L;

	/**
	 * dispatcher, traps exceptions.
	 */
	@Override
	public XObject execute(XPathContext xctxt) throws TransformerException {
		try {
			// Callers of execute never receive null: a subclass may return null from xExecute, and
			// that becomes XOBJECT_NULL.
			XObject result = this.xExecute(xctxt);
			return result == null ? XOBJECT_NULL : result;
		} catch (TransformerException e) {
			// TransformerException is rethrown as is, so errors from nested expressions are not
			// wrapped a second time.
			throw e;
		} catch (Exception e) {
			// The log entry is written only when vDialog is bound. The exception is rethrown in
			// every case, wrapped with this function's class name and the logged message.
			XObject dialog = xctxt.getVariable(QNAME_VDIALOG);
			if (dialog != null) {
				HLogMgr.hAddMessage(e, "Echec au calcul d'une fonction XPath dans le dialogue "+dialog); //$NON-NLS-1$
			}
			throw new TransformerException("Echec à l'execution d'une fonction XPath (dom) : "+this.getClass().getName()+"\n"+HLogMgr.hGetMessage(e).hGetString(),e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	// abstract
	public abstract XObject xExecute(XPathContext xctxt) throws Exception;
	
	public final static double hGetNodeToNumber(Node n) {
		return hGetStringToNumber(hGetNodeToString(n));
	}
	
	public static final double hGetStringToNumber(String value) {
		// The rules are: null gives 0.0, text that parses after trimming gives its value, and
		// anything else keeps NaN. For example, " 3.5 " gives 3.5 and "abc" gives NaN. Through
		// hGetNodeToNumber, a comment node (null string) gives 0.0, but an empty element ("" fails
		// to parse) gives NaN.
		double fResult = Double.NaN;
		if (null==value) 
			fResult = 0.0;
		else
			try {fResult = Double.valueOf(value.trim()).doubleValue();}catch(NumberFormatException e){};
		return fResult;
	}
	
	/**
	 * Recursive helper that appends into buf; its return value is always null, and the result is
	 * what ends up in buf. Text and CDATA descendants are appended in document order. Comments,
	 * processing instructions and other node types add nothing. Attributes of an element are not
	 * visited, because getFirstChild does not return them.
	 */
	private final static String xGetNodeToString(Node n, StringBuffer buf) {
		String retval = null;
		switch (n.getNodeType()) {
		case Node.TEXT_NODE :
		case Node.CDATA_SECTION_NODE :
		case Node.ATTRIBUTE_NODE :
			buf.append(n.getNodeValue());
			break;
		case Node.DOCUMENT_FRAGMENT_NODE :
		case Node.DOCUMENT_NODE :
		case Node.ELEMENT_NODE :
			for (Node child = n.getFirstChild(); null != child; child =
				child.getNextSibling()) {
				xGetNodeToString(child,buf);
			}
			break;
		default:
			break;
		}
		return retval;
	}

	/**
	 * Return the value of a node as a <code>String</code>.<br/>
	 * Text, CDATA and attribute nodes give their node value; elements,
	 * documents and document fragments give the concatenated values of
	 * their descendant text, CDATA and attribute nodes. Other nodes give
	 * <code>null</code>.
	 * 
	 * @param n
	 *            the <code>Node</code> you want to have as String.
	 * @return the <code>Node</code> value as a <code>String</code>.
	 */
	public final static String hGetNodeToString(Node n) {
		String retval = null;
		switch (n.getNodeType()) {
		case Node.TEXT_NODE :
		case Node.CDATA_SECTION_NODE :
		case Node.ATTRIBUTE_NODE :
			retval = n.getNodeValue();
			break;
		case Node.DOCUMENT_FRAGMENT_NODE :
		case Node.DOCUMENT_NODE :
		case Node.ELEMENT_NODE :
			// The buffer comes from a pool and is handed back through hFreeStringBuffer. The text
			// is copied out with substring before that, and an element with no text yields ""
			// rather than null.
			StringBuffer buf = HPoolBuffer.get().hGetStringBuffer();
			for (Node child = n.getFirstChild(); null != child; child =
				child.getNextSibling()) {
				xGetNodeToString(child,buf);
			}
			retval = buf.length() > 0 ? buf.substring(0) : ""; 
			HPoolBuffer.get().hFreeStringBuffer(buf);
			break;
		default:
			break;
		}
		return retval;
	}
		
	/**
	 * Only direct references are accepted: the first node of a node-set, or a wrapped Java object
	 * (type 0), that is an IWAgent. Strings are not resolved here and give null, as does any other
	 * type.
	 */
	public IWAgent wGetAgent(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case XObject.CLASS_STRING:
				break;
			case XObject.CLASS_NODESET:
				Node node = xArg.nodeset().nextNode();
				if (node!=null && node instanceof IWAgent) {
					return (IWAgent)node;
				}
				break;
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj instanceof IWAgent) {
					return (IWAgent)obj;
				}
				break;
				
		}
		return null;
	}
	
	/**
	 * Like wGetAgent, but an id string (an XPath string or a wrapped String) is resolved with
	 * hGetAgentParRef on the context agent, so vAgent must be bound. A wrapped IWADialog gives its
	 * agent.
	 */
	public IWAgent wGetRefAgent(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case XObject.CLASS_STRING:
				String sId = xArg.str();
				return wGetAgentFromCtx(xctxt).hGetAgentParRef(sId);
			case XObject.CLASS_NODESET:
				Node node = xArg.nodeset().nextNode();
				if (node!=null && node instanceof IWAgent) {
					return (IWAgent)node;
				}
				break;
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj instanceof IWAgent) {
					return (IWAgent)obj;
				}
				if (obj instanceof IWADialog) {
					return ((IWADialog)obj).hGetAgent();
				}
				if (obj instanceof String) {
					return wGetAgentFromCtx(xctxt).hGetAgentParRef((String)obj);
				}
				break;			
		}
		return null;
	}
	
	/**
	 * Falls back to the context agent when the argument is null or resolves to nothing, so the
	 * result is null only if vAgent is bound to null.
	 */
	public IWAgent wGetRefAgentDefault(XPathContext xctxt, XObject xArg) throws Exception{
		IWAgent result = wGetRefAgent(xctxt, xArg);
		if (result==null) {
			result = wGetAgentFromCtx(xctxt);
		}
		return result;
	}
	
	/**
	 * Resolves the argument, then climbs hGetAgentPere until it reaches an IWAgentLinker. The
	 * result is null when no ancestor qualifies; casting null is allowed.
	 */
	public IWAgentLinker wGetRefAgentAvecLiens(XPathContext xctxt, XObject xArg) throws Exception {
		IWAgent agent = wGetRefAgent(xctxt, xArg);
		while (agent!=null) {
			if (agent instanceof IWAgentLinker) {
				break;
			}
			agent = agent.hGetAgentPere();
		}
		return (IWAgentLinker)agent;
	}
	
	/**
	 * Same upward walk as wGetRefAgentAvecLiens, stopping at the first agent (the start agent
	 * included) that is an IWAgentComputor.
	 */
	public IWAgentComputor wGetRefAgentAvecResultat(XPathContext xctxt, XObject xArg) throws Exception {
		IWAgent agentCurrent = wGetRefAgent(xctxt, xArg);
		while (agentCurrent!=null) {
			if (agentCurrent instanceof IWAgentComputor) {
				break;
			}
			agentCurrent = agentCurrent.hGetAgentPere();
		}
		return (IWAgentComputor)agentCurrent;
	}

	/**
	 * Accepts only a wrapped Java object that is an IHDialog; strings and node-sets give null.
	 */
	public IHDialog wGetDialog(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj!=null && obj instanceof IHDialog) {
					return (IHDialog)obj;
				}
				break;					
		}
		return null;
	}
	
	/**
	 * A string is treated as a target for hGoTo on the context dialog, which needs vDialog to be
	 * bound.
	 */
	public IHDialog wGetRefDialog(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case XObject.CLASS_STRING:
				String sId = xArg.str();
				return wGetDialogFromCtx(xctxt).hGoTo(sId);
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj!=null && obj instanceof IHDialog) {
					return (IHDialog)obj;
				}
				break;					
		}
		return null;
	}
	
	public IHDialog wGetRefDialogDefault(XPathContext xctxt, XObject xArg) throws Exception {
		IHDialog result = wGetRefDialog(xctxt,  xArg);
		if (result==null) {
			result = wGetDialogFromCtx(xctxt);
		}
		return result;
	}
	
	public IWService wGetService(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj instanceof IWService) {
					return (IWService)obj;
				}
				break;					
		}
		return null;
	}
	
	/**
	 * A string, or a wrapped String, is navigated from the context dialog with hGoTo. It gives a
	 * service only when the target is an IWSDialog. A wrapped IWService is returned directly, and
	 * a wrapped IWSDialog gives its service.
	 */
	public IWService wGetRefService(XPathContext xctxt, XObject xArg) throws Exception {
		if (xArg==null) return null;
		switch(xArg.getType()) {
			case XObject.CLASS_STRING:
				String sId = xArg.str();
				IHDialog dialog = wGetDialogFromCtx(xctxt).hGoTo(sId);
				if (dialog!=null && dialog instanceof IWSDialog) {
					return ((IWSDialog)dialog).hGetService();
				}
			case 0: // wrapped Java object
				Object obj = xArg.object();
				if (obj instanceof IWService) {
					return (IWService)obj;
				}
				if (obj instanceof IWSDialog) {
					return ((IWSDialog)obj).hGetService();
				}
				if (obj instanceof String) {
					dialog = wGetDialogFromCtx(xctxt).hGoTo((String)obj);
					if (dialog!=null && dialog instanceof IWSDialog) {
						return ((IWSDialog)dialog).hGetService();
					}
				}
				break;					
		}
		return null;
	}
	
	public IWService wGetRefServiceDefault(XPathContext xctxt, XObject xArg) throws Exception {
		IWService result = wGetRefService(xctxt,  xArg);
		if (result==null) {
			result = wGetServiceFromCtx(xctxt);
		}
		return result;
	}
	
	public Node wGetAsNode(XPathContext xctxt, XObject xArg) throws Exception {	
		// A missing argument means the context node. Otherwise only the first node of the node-set
		// is used.
		return (xArg==null) ? xctxt.getContextNode() : xArg.nodeset().nextNode();
	}
	
	public double wGetAsNumber(XPathContext xctxt, XObject xArg) throws Exception {
		// A missing argument gives NaN and not 0, so arithmetic on it stays NaN.
		return (xArg==null) ? NUMBER_NAN.num() : xArg.num();
	}
	
	public String wGetAsString(XPathContext xctxt, XObject xArg) throws Exception {	
		return (xArg==null) ? "" : xArg.str();
	}
	
	public IHDialog wGetDialogFromCtx(XPathContext xctxt) throws Exception {
		XObject vDialog = xctxt.getVariable(QNAME_VDIALOG);		
		// The message is the exception text. The bound object is cast to IHDialog without a check,
		// so a wrong binding surfaces as a ClassCastException, which execute wraps.
		if (vDialog==null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vDialog'."); //$NON-NLS-1$
		return (IHDialog)vDialog.object();
	}
	
	public IWAgent wGetAgentFromCtx(XPathContext xctxt) throws Exception {
		XObject vAgent = xctxt.getVariable(QNAME_VAGENT);		
		if (vAgent==null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte de niveau 'dynamique' disposant d'un paramètre 'vAgent'."); //$NON-NLS-1$
		return (IWAgent)vAgent.object();
	}
	
	/**
	 * Source de l'agent du contexte (vAgent), qui doit alors être un agent de la dernière génération.
	 */
	public ISrcNode wGetSrcNodeFromCtx(XPathContext xctxt) throws Exception {
		// The cast fails with ClassCastException when vAgent is not an IAgent; execute turns that
		// into a TransformerException.
		return ((IAgent) wGetAgentFromCtx(xctxt)).getSrc();
	}
	
	public IWService wGetServiceFromCtx(XPathContext xctxt) throws Exception {
		XObject vService = xctxt.getVariable(QNAME_VSERVICE);		
		if (vService==null) throw HLogMgr.hNewException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vService'."); //$NON-NLS-1$
		return (IWService)vService.object();
	}
	
}
