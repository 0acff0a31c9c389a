/*
 * Compiles an XSL stylesheet embedded in the parsed stream into a Xalan Templates object and
 * stores it on a WDonneeXsl. Once hSetXmlReader installs it, SAX events are forwarded to a
 * TemplatesHandler set up with the context's source resolver, while fDepthTag counts open
 * elements. The end tag that arrives at depth zero closes the enclosing element. At that point the
 * stylesheet document is ended, its Templates saved in fData.fTemplate, and the reader given back
 * to the previous content handler along with that end tag.
 */
package com.velvevo.m.co.donnee;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.xsldom.xalan.processor.TransformerFactoryImpl;

import eu.velvevo.fw.log.LogMgr;

import javax.xml.transform.sax.TemplatesHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * Classe utilitaire pour parser le xml et construire un objet Templates de xalan.
 *   
 */
public class XSaxHandlerToXsl implements ContentHandler {

	protected ContentHandler fParentHandler  = null;
	protected LexicalHandler fLexParent = null;

	protected XMLReader fXMLReader = null;
	protected TemplatesHandler fWrappedContentH = null;
	protected WDonneeXsl fData = null;
	/**
	 * Profondeur des balises
	 */
	protected int fDepthTag = 0;
	
	public XSaxHandlerToXsl(WDonneeXsl pData, IHComposantType pCompType, IHContextDonnee pContextDonnee) throws Exception {
		TransformerFactoryImpl vTransFact = new TransformerFactoryImpl();
		SrcFeaturePaths.SrcNodeResolver vResolver = pContextDonnee.hGetDocSource();
		// The document source acts as URI resolver, so xsl:include and xsl:import in the
		// stylesheet are looked up through it.
		vTransFact.setURIResolver(vResolver);
		fWrappedContentH = vTransFact.newTemplatesHandler();
		// The system id is the base against which relative references in the stylesheet are
		// resolved.
		fWrappedContentH.setSystemId(SrcFeaturePaths.getXmlSystemId(vResolver));
		fData = pData;
	}
	

	public final XMLReader hGetXMLReader() {
		return fXMLReader;
	}

	
	public final void hSetXmlReader(XMLReader pReader) throws SAXException {
		fXMLReader = pReader;
		// The current handler is kept so it can be restored, with the closing tag, when the
		// stylesheet ends.
		fParentHandler = pReader.getContentHandler();
		fXMLReader.setContentHandler(this);
		try {
			fLexParent = (LexicalHandler)pReader.getProperty("http://xml.org/sax/properties/lexical-handler");
			pReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
		}
		catch(Exception e) {
			// rien nous n'entendrons pas les commentaires
		}
		// The reader's own startDocument was delivered before this handler took over, so the
		// stylesheet document is opened here.
		fWrappedContentH.startDocument();
		
	}

	
	//Gestion du contenu
	public final void characters(char[] pChar, int pStart, int pLength) throws org.xml.sax.SAXException {
		fWrappedContentH.characters(pChar, pStart, pLength);
	}

	public void endDocument() throws SAXException {
		fWrappedContentH.endDocument();
	}

	/**
	 * Fin d'un élément de la feuille xsl ; à la fin du fragment, on récupère le Templates
	 * et on rend la main au handler parent.
	 */
	public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
		try {
			// For <holder><xsl:stylesheet>…</xsl:stylesheet></holder>, with the handler installed
			// inside holder, the stylesheet's start raises the depth to 1. Its end is forwarded
			// and brings the depth back to 0, and holder's end tag lands in this branch.
			if (fDepthTag == 0)  {
				// Ending the document lets the TemplatesHandler finish building, so getTemplates
				// is called only after it.
				fWrappedContentH.endDocument();
				fData.fTemplate = fWrappedContentH.getTemplates();
				// virer notre formater du traitement 
				if (fParentHandler != null) {
					fXMLReader.setContentHandler(fParentHandler);
					try {
						fXMLReader.setProperty("http://xml.org/sax/properties/lexical-handler", fLexParent);
					}
					catch(Exception e) {
						// rien nous n'entendrons pas les commentaires
					}
					fParentHandler.endElement(pNamespaceURI, pLocalName, pQName);
				}
			}
			else {
				// Inner end tags belong to the stylesheet and are forwarded before the depth is
				// lowered.
				fWrappedContentH.endElement(pNamespaceURI, pLocalName, pQName);
				fDepthTag--;
			}
		}
		catch (Exception e) {
			throw (SAXException) LogMgr.addMessage(new SAXException("Erreur au cours d'un parsing XML d'une fin d'élément " + pLocalName), LogMgr.getMessage(e));
		}
	}

	/**
	 * Retrait du prefix
	 */
	public void endPrefixMapping(String pPrefix) throws SAXException {
    	fWrappedContentH.endPrefixMapping(pPrefix);
	}

	/**
	 * Transmet les espaces blancs ignorables
	 */
	public void ignorableWhitespace(char[] pChar, int pStart, int pLength) throws SAXException {
    	fWrappedContentH.ignorableWhitespace(pChar, pStart, pLength);
	}

	public void processingInstruction(String pTarget, String pData) throws SAXException {
    	fWrappedContentH.processingInstruction(pTarget, pData);
	}

	public void setDocumentLocator(Locator pLocator) {
    	fWrappedContentH.setDocumentLocator(pLocator);
	}

	public void skippedEntity(String pName) throws SAXException {
    	fWrappedContentH.skippedEntity(pName);
	}

	public void startDocument() throws SAXException {
    	fWrappedContentH.startDocument();
	}

	/**
	 * Début d'un élément de la feuille xsl, transmis au TemplatesHandler.
	 */
	public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws org.xml.sax.SAXException {
		// Each start tag inside the fragment raises the depth, matching the decrement in the inner
		// branch of endElement.
		fDepthTag++;
		fWrappedContentH.startElement(pUri, pLocalName, pQName, pAttributes);
	}

	/**
	 * Ajout du prefix
	 */
	public void startPrefixMapping(String pPrefix, String pUri) throws SAXException {
    	fWrappedContentH.startPrefixMapping(pPrefix, pUri);
	}

}
