/*
 * Compiles the XSL content found inside an element into Templates and stores them on a WDonneeXsl.
 * hSetXmlReader puts this handler in place of the reader's content handler, and of its lexical
 * handler when the reader supports one, after remembering both. It then opens the document on the
 * wrapped TemplatesHandler, and later events are forwarded to it. fDepthTag counts forwarded
 * elements, so the end element at depth zero is the enclosing one. That end closes the wrapped
 * document, collects its templates, restores the previous handlers and passes the end on to the
 * parent.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

public class XSaxHandlerToXsl implements ContentHandler {
    protected ContentHandler fParentHandler = null;
    protected LexicalHandler fLexParent = null;
    protected XMLReader fXMLReader = null;
    protected TemplatesHandler fWrappedContentH = null;
    protected WDonneeXsl fData=null;
    /**
     * Number of open forwarded elements; zero means the next end element closes the enclosing
     * element.
     */
    protected int fDepthTag = 0;

    
    public XSaxHandlerToXsl(WDonneeXsl data, IHComposantType composantType, IHContextDonnee contextDonnee) throws Exception {
    	super();
    	// The document source serves as URI resolver, so stylesheet references resolve through it,
    	// and its system id is the base for relative URIs.
    	TransformerFactoryImpl factory = new TransformerFactoryImpl();
    	IHSource docSource=contextDonnee.hGetDocSource();
    	factory.setURIResolver(docSource);
    	fWrappedContentH = factory.newTemplatesHandler();
    	fWrappedContentH.setSystemId(docSource.hGetSystemId());
    	fData=data;
    }
    
    public final XMLReader hGetXMLReader() {
        return fXMLReader;
    }
    public final void hSetXmlReader(XMLReader xmlReader) throws SAXException {
       fXMLReader = xmlReader;
       fParentHandler = fXMLReader.getContentHandler();
       fXMLReader.setContentHandler(this);
       try{
        // A reader without lexical-handler support throws here; the error is swallowed and
        // fLexParent stays null.
        fLexParent = (LexicalHandler) fXMLReader.getProperty("http://xml.org/sax/properties/lexical-handler");
        fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
       }catch(Exception e){}
       // The wrapped handler is opened here because this handler joins a document that has already
       // started.
       fWrappedContentH.startDocument();
    }
    
    public final void characters(char[] ch, int start, int length) throws SAXException {
    	fWrappedContentH.characters(ch,start,length);
	}
    

    //////////////////////////////////////////////////////////////////////////////////////
    // Interface ContentHandler
    //////////////////////////////////////////////////////////////////////////////////////

	public void endDocument() throws SAXException {
		fWrappedContentH.endDocument();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
    	try{
	    	// For <donnee><xsl:stylesheet>…</xsl:stylesheet></donnee>, the stylesheet start raises
	    	// the depth to 1 and its end lowers it to 0. The end of donnee then arrives at depth 0
	    	// and finishes the compilation.
	    	if (fDepthTag == 0){ // Fin de l'élément racine
	    		fWrappedContentH.endDocument();
	    		// Compilation errors from getTemplates surface here and are wrapped as
	    		// SAXException below.
	    		fData.fTemplate = fWrappedContentH.getTemplates();
	    		// With no previous handler, the reader keeps this one and the end element is not
	    		// passed on.
	    		if (fParentHandler != null){
					fXMLReader.setContentHandler(fParentHandler);
					try {
						// Restores the remembered lexical handler, which is null if the earlier
						// lookup failed.
						fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
					} catch (Exception e) {/* Ne se passe pas bien mais on va continuer quand même */}
					fParentHandler.endElement(uri,localName,qName);
	    		}
	    	} else{
	    		fWrappedContentH.endElement(uri,localName,qName);
				fDepthTag--;
			}
    	}catch(Exception e){
    		throw (SAXException) HLogMgr.hAddMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément "+localName), HLogMgr.hGetMessage(e));
    	}
    }

	public void endPrefixMapping(String prefix) throws SAXException {
		fWrappedContentH.endPrefixMapping(prefix);
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		fWrappedContentH.ignorableWhitespace(ch,start,length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
		fWrappedContentH.processingInstruction(target,data);
	}

	public void setDocumentLocator(Locator locator) {
		fWrappedContentH.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		fWrappedContentH.skippedEntity(name);
	}

	public void startDocument() throws SAXException {
		fWrappedContentH.startDocument();
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		fDepthTag++;
		fWrappedContentH.startElement(uri, localName, qName, attributes);
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		fWrappedContentH.startPrefixMapping(prefix, uri);
	}

}
