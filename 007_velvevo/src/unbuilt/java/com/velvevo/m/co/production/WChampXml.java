/*
 * Holds an XML value as DOM nodes appended directly under this field. hSetStringValue clears the
 * children and rebuilds them by parsing a string with a pooled reader and a DOMBuilder rooted at
 * this node, while hGetStringValue turns only the first child back into text. The SAX callbacks
 * build children separately, through the shared cursor fLastNodeParsed, which moves down on each
 * element start and back up on each end.
 */
package com.velvevo.m.co.production;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HPoolBuffer;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xml.utils.DOMBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Champ dont la valeur est un flux Xml, conservé sous forme de noeuds DOM fils du champ.
 */
public class WChampXml extends WChamp {
	/**
	 * Shared by every instance for serialization: no indentation and no XML declaration, so an
	 * element comes out as a bare fragment.
	 */
	protected static OutputFormat sOutPut = new OutputFormat();
	static{
		sOutPut.setIndenting(false);
		sOutPut.setOmitXMLDeclaration(true);
	}
	public WChampXml(IWAgent pAgent, String pCode) {
		super(pAgent, pCode);
		setAttribute("format", "Xml");
	}
	/**
	 * Node under which the next parsed element or text is appended; endElement steps it back to
	 * its parent.
	 */
	protected Node fLastNodeParsed = null;
	public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
		Node vLast = fLastNodeParsed.getLastChild();
		// Consecutive character chunks under the same parent are merged into one text node, so
		// "ab" then "cd" from two SAX calls give a single "abcd" node.
		if(vLast!=null && vLast.getNodeType()==Node.TEXT_NODE){
			StringBuffer vSb = new StringBuffer(vLast.getNodeValue().length() + pLength );
			vSb.append(vLast.getNodeValue());
			vSb.append(pCh, pStart, pLength);
			vLast.setNodeValue(vSb.toString());
		}else{
			fLastNodeParsed.appendChild(getOwnerDocument().createTextNode(new String(pCh, pStart, pLength)));
		}
	}
	public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
		fLastNodeParsed = fLastNodeParsed.getParentNode();
	}
	
	
	/**
	 * Retourne le format du champ.
	 */
	public String hGetFormat(){
		return "Xml";
	}
	
	/**
	 * Retourne le premier noeud du champ sérialisé en Xml s'il s'agit d'un élément,
	 * sinon la valeur de ce noeud.
	 */
	public String hGetStringValue(){
	  Node vNode = getFirstChild();
	  if(vNode == null) return null;
	  if(vNode.getNodeType()==Node.ELEMENT_NODE){
	    StringWriter vSw = HPoolBuffer.get().hGetStringWriter();
	    XMLSerializer vXs = new XMLSerializer(vSw, sOutPut);
	    try{
	    	vXs.serialize((Element)vNode);
	    }catch(Exception e){
	    	HLogMgr.hPublishException(e);
	    }
	    // The text is copied out before the writer returns to the pool, where it may be reused;
	    // after a logged serialization failure, whatever was written so far is returned.
	    String vSs = vSw.getBuffer().substring(0);
	    HPoolBuffer.get().hFreeStringWriter(vSw);
	    return vSs;
	  }else return vNode.getNodeValue();
	}
	
	/**
	 * 
	 * Remplace les noeuds du champ par ceux obtenus en parsant la chaine Xml.
	 */
	public void hSetStringValue(String pXmlStr) throws Exception{
		if(sTrace.hIsActive()){
			sTrace.hPublishDebug("SetChamp Xml : '"+hGetCode()+"' :\n"+pXmlStr);
		}
		// All existing children are removed first, so a null string leaves the field empty.
		Node vCurrent = this.getFirstChild();
		while(vCurrent!=null){
			this.removeChild(vCurrent);
			vCurrent = this.getFirstChild();
		}
		if(pXmlStr!=null){
			XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
			try{
				DOMBuilder vDomBuilder = new DOMBuilder(getOwnerDocument(), this); // Ajout des éléments à ce champ en parsant pXmlStr
				vXmlReader.setContentHandler(vDomBuilder);
				// Registering the builder as lexical handler as well lets it receive comments and
				// CDATA boundaries, not just elements and text.
				vXmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", vDomBuilder);
				InputSource vInputStr = new InputSource(new StringReader(pXmlStr));
				vXmlReader.parse(vInputStr);
			}catch(Exception e){
				// Nodes built before the error stay attached; the exception is logged and then
				// rethrown.
				HLogMgr.hPublishException( e, "Echec au parsing Xml du champ '"+hGetCode()+"'.");
				throw e;
			}finally{
				HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
			}			
		}
	}

	public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttribs) throws SAXException {
		// The outermost element is not copied: its content goes straight under this field, and its
		// attributes are dropped.
		if(fLastNodeParsed == null){
			fLastNodeParsed = this;
		}else{
			Element vElt = getOwnerDocument().createElement(pQName);
			int vL = pAttribs.getLength();
			int vI = 0;
			while(vI<vL){
				vElt.setAttribute(pAttribs.getQName(vI), pAttribs.getValue(vI));
				vI++;
			}
			fLastNodeParsed.appendChild(vElt);
			fLastNodeParsed = vElt;
		}
	}

}
