/*
 * Builds an in-memory DOM tree from the SAX events inside an enclosing element. hSetXmlReader
 * takes over the reader's content and lexical handlers after remembering them. startElement
 * appends an element under fParentNode and descends into it, and endElement climbs back up. The
 * end event at depth zero restores the previous handlers, forwards that end to the parent and
 * marks the tree complete. Adjacent character chunks are merged into one text node, and
 * hGetDocument returns the resulting tree.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xalan.stree.CDATASectionImpl;
import com.velvevo.xsldom.xalan.stree.CommentImpl;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;
import com.velvevo.xsldom.xalan.stree.TextImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class XSaxHandlerToDom implements ContentHandler,LexicalHandler {
    protected ContentHandler fParentHandler = null;
    protected LexicalHandler fLexParent = null;
    protected XMLReader fXMLReader = null;
    protected IData fDonnee = null;
    protected IHComposantType fCompType = null;
    protected IHContextDonnee fContextDonnee = null;
    /**
     * Elements opened since this handler took over; zero means the next end element belongs to the
     * enclosing element.
     */
    protected int fDepthTag = 0;
    protected DocumentImpl fDoc=null;
    /**
     * Node that receives new children; it starts at the document and follows startElement and
     * endElement.
     */
    protected Node fParentNode = null;
    /**
     * Last node appended that text may extend. startElement and endCDATA reset it to null so the
     * next text gets a new node.
     */
    protected Node fCurrent = null;

    
    public XSaxHandlerToDom() {
    	fDoc=new DocumentImpl(false,1024);
    	fParentNode=fDoc;
    }
    
    public final XMLReader hGetXMLReader() {
        return fXMLReader;
    }
    public final void hSetXmlReader(XMLReader xmlReader) {
       fXMLReader = xmlReader;
       fParentHandler = fXMLReader.getContentHandler();
       fXMLReader.setContentHandler(this);
       try{
        // Lookup failures, such as a reader without lexical-handler support, are swallowed,
        // leaving fLexParent null.
        fLexParent = (LexicalHandler) fXMLReader.getProperty("http://xml.org/sax/properties/lexical-handler");
        fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
       }catch(Exception e){}
    }
    
    public final Document hGetDocument() {
    	return fDoc;
    }
    
    public final void characters(char[] ch, int start, int length) throws SAXException {
    	// A parser may split one run of text, for example "ab" into "a" and "b". Both calls then
    	// end in a single text node holding "ab".
    	if (fCurrent != null && fCurrent instanceof TextImpl)
    		((TextImpl)fCurrent).appendText(ch,start,length);
    	else
    		fCurrent = fParentNode.appendChild(new TextImpl(fDoc,ch,start,length));
	}
    
    //////////////////////////////////////////////////////////////////////////////////////
    // Interface LexicalHandler
    //////////////////////////////////////////////////////////////////////////////////////

	public void comment(char[] ch, int start, int length) throws SAXException {
    	// Extends only a comment already held in fCurrent; a new comment is appended without
    	// becoming current.
    	if (fCurrent != null && fCurrent instanceof CommentImpl)
    		((CommentImpl)fCurrent).appendText(ch,start,length);
    	else
    		fParentNode.appendChild(new CommentImpl(fDoc,ch,start,length));
	}
	public void endCDATA() throws SAXException {
		fCurrent = null;
	}
	public void endDTD() throws SAXException {
	}
	public void endEntity(String name) throws SAXException {
	}
	public void startCDATA() throws SAXException {
		// The new CDATA section becomes the current node until endCDATA clears it.
		fCurrent = fParentNode.appendChild(new CDATASectionImpl(fDoc));
	}
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
	}
	public void startEntity(String name) throws SAXException {
	}

    

    //////////////////////////////////////////////////////////////////////////////////////
    // Interface ContentHandler
    //////////////////////////////////////////////////////////////////////////////////////

	public void endDocument() throws SAXException {
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
    	try{
	    	// For <a><b/>x</a> inside the enclosing element, ending b moves the parent back to a
	    	// and sets the depth to 1. x then becomes a new text node under a, and ending a
	    	// returns to depth 0. The next end event closes the enclosing element.
	    	if (fDepthTag == 0){
	    		if (fParentHandler != null){
					fXMLReader.setContentHandler(fParentHandler);
					try {
						fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
			       } catch (Exception e) {/* Ne se passe pas bien mais on va continuer quand même */}
					// Forwarded so the previous handler still sees the end of its own element.
					fParentHandler.endElement(uri,localName,qName);
	    		}
		    	// Also runs when there was no previous handler to restore.
		    	fDoc.setComplete(true); // indique à l'arbre qu'il n'y a plus de node à venir.
	    	} else{
				// The closed element becomes current so that text after it is not merged into a
				// text node inside it.
				fCurrent = fParentNode;
				fParentNode = fParentNode.getParentNode();
				fDepthTag--;
			}
    	}catch(Exception e){
    		throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément "+localName), HLogMgr.hGetMessage(e));
    	}
    }

	public void endPrefixMapping(String prefix) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    	// Ignorable whitespace is only traced and never added to the tree.
    	HLogMgr.hPublishTrace("IgnoreWhiteSpace"+new String(ch,start,length));
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void skippedEntity(String name) throws SAXException {
	}

	public void startDocument() throws SAXException {
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	try{
	    	ElementImpl elt;
			// A non-empty namespace URI gives a namespaced element; otherwise a plain one is
			// created. The qualified name is used in both cases.
			if (null != uri && uri.length() != 0)
				elt = (ElementImpl)fDoc.createElementNS(uri,qName);
			else
				elt = (ElementImpl)fDoc.createElement(qName);
			elt.setAttributes(attributes);
			// appendChild returns the new element, which becomes the parent for the children that
			// follow.
			fParentNode = fParentNode.appendChild(elt);
			fCurrent=null;
	    	fDepthTag++;
       }catch(Exception e){
    		throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'un élément "+localName), HLogMgr.hGetMessage(e));
		}
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

}
