/*
 * Builds an in-memory DOM document from the SAX events of one XML fragment, then hands the reader
 * back to the handler that was active before it. hSetXmlReader makes this object the reader's
 * content handler and, when the reader allows it, its lexical handler, keeping the previous ones.
 * startElement and endElement move fParentNode down and up the tree while fDepthTag counts open
 * elements. characters, comment and startCDATA attach nodes under fParentNode, and fCurrent lets
 * consecutive text or comment chunks merge into one node. An end tag that arrives at depth zero
 * ends the fragment: the saved handlers are restored, that end tag is passed on, and the document
 * is marked complete.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.xsldom.xalan.stree.CDATASectionImpl;
import com.velvevo.xsldom.xalan.stree.Child;
import com.velvevo.xsldom.xalan.stree.CommentImpl;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;
import com.velvevo.xsldom.xalan.stree.TextImpl;

import eu.velvevo.fw.log.LogMgr;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Classe utilitaire pour parser du XML par défaut avec un arbre DOM et StreeDom. 
 *
 */
public class XSaxHandlerToDom implements ContentHandler, LexicalHandler {

	/**
	 * Handler that was installed on the reader before this one; it gets the reader back, with the
	 * closing tag, once the fragment ends.
	 */
	protected ContentHandler fParentHandler  = null;
	protected LexicalHandler fLexParent = null;
	protected XMLReader fXMLReader = null;
	protected IData fDonnee = null;
	protected IHComposantType fCompType = null;
	protected IHContextDonnee fContextDonnee = null;
	
	/**
	 * Profondeur des balises
	 */
	protected int fDepthTag = 0;
	
	/**
	 * le document...
	 */
	protected DocumentImpl fDoc = null;
	
	/**
	 * Le noeud parent courant
	 */
	protected Node fParentNode = null;

	// dernier noeud fils créé, qui permet de concaténer le texte...
	protected Node fCurrent = null;
	
	public XSaxHandlerToDom() {
		fDoc = new DocumentImpl(false, 1024);
		// The document itself is the first parent, so the first element received becomes the
		// document element.
		fParentNode = fDoc;
	}
	

	public final XMLReader hGetXMLReader() {
		return fXMLReader;
	}

	
	/**
	 * Events only reach this object after this call has made it the reader's content handler, so
	 * it must run before the fragment's content is parsed.
	 */
	public final void hSetXmlReader(XMLReader pReader) {
		fXMLReader = pReader;
		fParentHandler = pReader.getContentHandler();
		fXMLReader.setContentHandler(this);
		// on s'ecoute les commentaires aussi
		try {
			// Readers that do not support the lexical-handler property throw here; comments and
			// CDATA boundaries are then not received and fLexParent stays null.
			fLexParent = (LexicalHandler)pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
			pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		}
		catch(Exception e) {
			// rien nous n'entendrons pas les commentaires
		}
	}
	
	/**
	 * Le contenu XML...
	 */
	public final Document hGetDocument() {
		return fDoc;
	}

	
	public final void characters(char[] pChar, int pStart, int pLength) throws org.xml.sax.SAXException {
		// A parser may split one text run over several calls; while the last node created is a
		// text node, each new chunk is appended to it instead of creating a sibling.
		if (fCurrent != null && (fCurrent instanceof TextImpl)) {
			((TextImpl) fCurrent).appendText(pChar, pStart, pLength);
		}
		else {
			fCurrent = fParentNode.appendChild(new TextImpl(fDoc, pChar, pStart, pLength));
		}
	}

	public void comment(char[] pChar, int pStart, int pLength) throws SAXException {
		if (fCurrent != null && (fCurrent instanceof CommentImpl)) {
			((CommentImpl) fCurrent).appendText(pChar, pStart, pLength);
		}
		else {
			fCurrent = fParentNode.appendChild(new CommentImpl(fDoc, pChar, pStart, pLength));
		}
	}


	public void endCDATA() throws SAXException {
		// Clearing fCurrent keeps text that follows the section from being merged into whatever
		// node was created last.
		fCurrent = null;
	}


	public void endDocument() throws SAXException {
	}


	public void endDTD() throws SAXException {
	}


	/**
	 * Fin d'un élément du fragment ; à la fin du fragment, on rend la main au handler parent.
	 */
	public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws org.xml.sax.SAXException {
		try {
			// Depth zero means every element opened through startElement is closed, so this end
			// tag belongs to the element that was open when the handler was installed. For
			// <a>x</a> inside it, start a raises the depth to 1, end a takes the else branch back
			// to 0, and the next end tag lands here.
			if (fDepthTag == 0)  {
				//fin de l'element fragment
				// donc on remet le handler precedent 
				if (fParentHandler != null) {
					fXMLReader.setContentHandler(fParentHandler);
					try {
						fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
					}
					catch(Exception e) {
						// rien nous n'entendrons pas les commentaires
					}
					// The closing tag is passed on so that the restored handler sees the end of
					// the element it was processing.
					fParentHandler.endElement(pNamespaceURI, pLocalName, pQName);
				}
				fDoc.setComplete(true);
			}
			else {
				// The last child under the closing element is marked complete. The element then
				// becomes fCurrent, so later text starts a new node instead of extending an
				// earlier one.
				if (fCurrent != null) ((Child) fCurrent).setComplete(true);
				fCurrent = fParentNode;
				fParentNode = fParentNode.getParentNode();
				fDepthTag--;
			}
		}
		catch (Exception e) {
			throw (org.xml.sax.SAXException) LogMgr.addMessage(new org.xml.sax.SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
		}
	}


	public void endEntity(String name) throws SAXException {
	}


	public void endPrefixMapping(String prefix) throws SAXException {
	}


	/**
	 * Trace les espaces blancs ignorables
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws org.xml.sax.SAXException {
		// les espaces blancs ne sont pas ajoutés au document
		LogMgr.publishTrace("IgnoreWhiteSpace" + new String(ch, start, length));
	}


	public void processingInstruction(String target, String data) throws SAXException {
	}


	public void setDocumentLocator(Locator locator) {
	}


	public void skippedEntity(String name) throws SAXException {
	}


	public void startCDATA() throws SAXException {
		fCurrent = fParentNode.appendChild(new CDATASectionImpl(fDoc));
	}


	public void startDocument() throws org.xml.sax.SAXException {
	}


	public void startDTD(String name, String publicId, String systemId) throws SAXException {
	}


	/**
	 * Création d'un élément du fragment dans le document.
	 */
	public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws org.xml.sax.SAXException {
		try {
			ElementImpl vElem;
			// An element with no namespace URI gets a plain name; otherwise the qualified name,
			// with any prefix, is created with its URI.
			if ( (null == pUri) || (pUri.length() == 0)) {
				vElem = (ElementImpl) fDoc.createElement(pQName);
			}
			else {
				vElem = (ElementImpl) fDoc.createElementNS(pUri, pQName);
			}
			vElem.setAttributes(pAttributes);
			// The new element becomes the parent for following events, and fCurrent is reset so
			// that its first text chunk creates a new node.
			fParentNode = fParentNode.appendChild(vElem);
			fCurrent = null;
			fDepthTag++;
		} catch (Exception e) {
			throw (org.xml.sax.SAXException) LogMgr.addMessage(new org.xml.sax.SAXException("Erreur au cours d'un parsing XML d'un élément " + pLocalName), LogMgr.getMessage(e));
		}
	}


	public void startEntity(String name) throws SAXException {
	}


	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}


}
