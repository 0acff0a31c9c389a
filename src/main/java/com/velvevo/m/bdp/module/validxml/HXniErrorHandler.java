/*
 * Records Xerces parse problems against an item as content errors or warnings, and keeps the
 * encoding and XML version seen while parsing. Each error callback builds a message code from a
 * fixed prefix plus the domain and key, and attaches the parser message and a line and column
 * text. A fatal error is recorded and then rethrown, so it ends the parse, while errors and
 * warnings let it continue. Most document callbacks do nothing; only startDocument, xmlDecl and
 * textDecl act.
 */
package com.velvevo.m.bdp.module.validxml;

import com.velvevo.m.bdp.item.IHItem;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;

public class HXniErrorHandler implements XMLErrorHandler, XMLDocumentHandler {

	/**
	 * Receives every reported error and warning; each callback uses it inside a try, so any
	 * failure there, including a null item, comes out as an XNIException.
	 */
	protected IHItem fItem = null;

	public HXniErrorHandler(IHItem pItem) {
		super();
		fItem = pItem;
	}
	
	// XMLErrorHandler
	public void error(String domain, String key, XMLParseException exception) throws XNIException {
		try {
			// For domain "d" and key "k" the code is "system.module.validdtd.valid.d_k", and the
			// details read "Ligne: " then the line, a newline, "Colonne: " then the column; a
			// failure to record is wrapped with its cause and stops the parse.
			fItem.hAddContentError("system.module.validdtd.valid." + domain + "_" + key, exception.getMessage(), "Ligne: "+exception.getLineNumber()+"\nColonne: "+exception.getColumnNumber());
		} catch (Exception e){
			throw new XNIException("Echec à l'ajout d'une erreur dans l'item.", e);
		}
	}

	public void fatalError(String domain, String key, XMLParseException exception) throws XNIException {
		try {
			fItem.hAddContentError("system.module.validdtd.valid." + domain + "_" + key, exception.getMessage(), "Ligne: "+exception.getLineNumber()+"\nColonne: "+exception.getColumnNumber());
		} catch (Exception e){
			throw new XNIException("Echec à l'ajout d'une erreur fatale dans l'item.", e);
		}
		// Reached only when recording succeeded; the original exception is rethrown so a fatal
		// error always ends parsing, unlike error and warning which return normally.
		throw exception;
	}

	public void warning(String domain, String key, XMLParseException exception) throws XNIException {
		try {
			// Same code and details scheme as error, but stored as a warning, and parsing goes on.
			fItem.hAddContentWarning("system.module.validdtd.valid." + domain + "_" + key, exception.getMessage(), "Ligne: "+exception.getLineNumber()+"\nColonne: "+exception.getColumnNumber());
		} catch (Exception e){
			throw new XNIException("Echec à l'ajout d'une alerte dans l'item.", e);
		}
	}

	
	// XMLDocumentHandler
	public String fInitialEncoding = null;
	/**
	 * Both fields stay null until the XML declaration is reported, and they are never reset, so a
	 * reused handler keeps values from an earlier document that had a declaration.
	 */
	public String fDeclaredEncoding = null;
	public String fVersionXml = null;

	public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext, Augmentations augs) throws XNIException {
		// The encoding the parser started reading with, which can differ from the one named in the
		// XML declaration.
		fInitialEncoding = encoding;
	}

	public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) throws XNIException {
		// Called only when the document has an XML declaration; the encoding is null when the
		// declaration names none.
		fVersionXml = version;
		fDeclaredEncoding = encoding;
	}

	public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) throws XNIException {
	}

	public void comment(XMLString text, Augmentations augs) throws XNIException {
	}

	public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
	}

	public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
	}

	public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
	}

	public void startGeneralEntity(String name, XMLResourceIdentifier identifier, String encoding, Augmentations augs) throws XNIException {
	}

	public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
		System.out.println("textDecl="+version + " - " + encoding + " - " + augs);
	}

	public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
	}

	public void characters(XMLString text, Augmentations augs) throws XNIException {
	}

	public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
	}

	public void endElement(QName element, Augmentations augs) throws XNIException {
	}

	public void startCDATA(Augmentations augs) throws XNIException {
	}

	public void endCDATA(Augmentations augs) throws XNIException {
	}

	public void endDocument(Augmentations augs) throws XNIException {
	}

	public void setDocumentSource(XMLDocumentSource source) {
	}

	/**
	 * Returns null because setDocumentSource discards its argument and no source is kept.
	 */
	public XMLDocumentSource getDocumentSource() {
		return null;
	}
	
}
