package com.velvevo.m.bdp.module.validxml;

import java.io.IOException;

import org.apache.xerces.impl.XMLDTDScannerImpl;
import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDProcessor;
import org.apache.xerces.impl.dtd.XMLDTDValidator;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.xni.XMLDTDContentModelHandler;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDScanner;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Parser configuration that validates a document against a grammar supplied at creation, ignoring
 * any DTD the document itself declares.
 */
public class HXmlValidator extends StandardParserConfiguration{

	protected DTDGrammar fDtdGrammar = null;
	
	protected static XMLEntityManager sXMLEntityManager = null;
	
	/**
	 * A scanner instance; each validator creates its own scanner in createDTDScanner(), since the
	 * scanner is reset by the configuration that owns it.
	 */
	protected static XDtdScanner sDtdScanner = new XDtdScanner();
	
	
	static synchronized public HXmlValidator hCreateXmlValidator(DTDGrammar pDtdGrammar, XMLEntityManager pXMLEntityManager) {
		// The entity manager is handed to createEntityManager() through the static field during construction.
		sXMLEntityManager = pXMLEntityManager;
		// The static field must be set before construction, because createEntityManager() runs
		// inside the super() constructor and reads it; synchronized keeps concurrent callers from
		// swapping it mid-construction.
		HXmlValidator theXmlValidator = new HXmlValidator(pDtdGrammar);
		// Cleared right away so the static field holds the caller's entity manager only during
		// construction.
		sXMLEntityManager = null;
		return theXmlValidator;
	}
	
	private HXmlValidator(DTDGrammar pDtdGrammar){
		super();
		((WDtdValidator)fDTDValidator).hSetGrammar(pDtdGrammar);
	}
	
	/**
	 * No DTD processor is used.
	 */
	protected XMLDTDProcessor createDTDProcessor () {
		return null;
	}

	/**
	 * Returns a new scanner, which ignores DTDs declared in the document.
	 */
	protected XMLDTDScanner createDTDScanner () {
		return new XDtdScanner();
	}

	/**
	 * Returns a validator that uses the grammar given at creation.
	 */
	protected XMLDTDValidator createDTDValidator () {
		return new WDtdValidator();
	}
		
	/**
	 * Creates an entity manager sharing the one given to hCreateXmlValidator.
	 */
	protected XMLEntityManager createEntityManager () {
		return new XMLEntityManager(sXMLEntityManager);
	}
	
	static public class XDtdScanner extends XMLDTDScannerImpl{
		public XDtdScanner(){
			super();
		}
		/**
		 * Returning false skips the external subset entirely, so a DTD referenced by the document
		 * is never loaded.
		 */
		public boolean scanDTDExternalSubset (boolean complete) throws IOException, XNIException {
			return false;
		}
		
		public boolean scanDTDInternalSubset (boolean complete, boolean standalone, boolean hasExternalSubset) throws IOException, XNIException {
			return super.scanDTDInternalSubset(complete, standalone, hasExternalSubset);
		}
		/**
		 * Input, handlers and getters are no-ops so the scanner stays detached from the
		 * configuration that owns it.
		 */
		public void setInputSource(XMLInputSource source) throws java.io.IOException {
		}
		public void setDTDHandler(XMLDTDHandler handler) {
		}
		public void setDTDContentModelHandler(XMLDTDContentModelHandler handler) {
		}
		public XMLDTDHandler getDTDHandler() {
			return null;
		}
		public XMLDTDContentModelHandler getDTDContentModelHandler() {
			return null;
		}
	}
}
