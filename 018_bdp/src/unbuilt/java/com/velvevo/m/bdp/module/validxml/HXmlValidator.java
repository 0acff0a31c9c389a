package com.velvevo.m.bdp.module.validxml;

import java.io.IOException;

import org.apache.xerces.impl.XMLDTDScannerImpl;
import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDProcessor;
import org.apache.xerces.impl.dtd.XMLDTDValidator;
import org.apache.xerces.impl.xs.opti.DefaultXMLDocumentHandler;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.xni.XMLDTDContentModelHandler;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDScanner;
import org.apache.xerces.xni.parser.XMLInputSource;

/**
 * Pour gagner en performance, si de nombreux calculs identiques sont raliss, il est prfrable de conserver
 * globalement la grammaire et les donnes qui en dpendent (entityResolver et entityManager).
 */
public class HXmlValidator extends StandardParserConfiguration {

	/**
	 * Not assigned here; the grammar reaches the validator through WDtdValidator.hSetGrammar.
	 */
	protected DTDGrammar fDtdGrammar=null; 
	/**
	 * Non-null only inside hCreateXmlValidator, where the super constructor's call to
	 * createEntityManager reads it.
	 */
	protected static XMLEntityManager sXMLEntityManager = null;
	/**
	 * A scanner that ignores its input and external subset, so declarations come from the preloaded
	 * grammar. Each instance creates its own in createDTDScanner, since its configuration resets it.
	 */
	protected static XDtdScanner sDtdScanner = new XDtdScanner();
	protected static DefaultXMLDocumentHandler sDefaultXMLDocumentHandler = new DefaultXMLDocumentHandler(); 
	
	public static class XDtdScanner extends XMLDTDScannerImpl {
		@Override
		public boolean scanDTDExternalSubset(boolean complete) throws IOException, XNIException {
			// False tells the caller the external subset has nothing more to scan.
			return false;
		}
		
		@Override
		public boolean scanDTDInternalSubset(boolean complete, boolean standalone, boolean hasExternalSubset) throws IOException, XNIException {
			return super.scanDTDInternalSubset(complete, standalone, hasExternalSubset);
		}
		
		@Override
		public void setInputSource(XMLInputSource inputSource) throws IOException {
		}
		
		/**
		 * Ignored so the handlers stay the shared ones set in createDTDScanner.
		 */
		@Override
		public  void setDTDHandler( XMLDTDHandler handler) {
			//Ne rien faire !!!!! Surtout on garde les handler dfinis par dfaut
		}

		@Override
		public  void setDTDContentModelHandler( XMLDTDContentModelHandler handler) {
			//Ne rien faire !!!!! Surtout on garde les handler dfinis par dfaut
		}

		@Override
	    public XMLDTDHandler getDTDHandler() {
			return sDefaultXMLDocumentHandler;
		}

		@Override
	    public XMLDTDContentModelHandler getDTDContentModelHandler() {
			return sDefaultXMLDocumentHandler;
		}
	}
	
	/**
	 * Synchronized because the static field carries the entity manager into the constructor. It is
	 * cleared right after so later instances don't reuse it.
	 */
	public static synchronized HXmlValidator hCreateXmlValidator(DTDGrammar pDtd, XMLEntityManager pXMLEntityManager) {
		sXMLEntityManager = pXMLEntityManager;
		HXmlValidator vResult = new HXmlValidator(pDtd);
		sXMLEntityManager = null;
		return vResult;
	}
	
	private HXmlValidator(DTDGrammar pDtd) {
		super();
		((WDtdValidator)fDTDValidator).hSetGrammar(pDtd);
 	}
	
	@Override
	protected XMLDTDProcessor createDTDProcessor() {
		// No DTD processor is built.
		return null;
	}
	
	
	@Override
	protected XMLDTDScanner createDTDScanner() {
		fDTDHandler = sDefaultXMLDocumentHandler;
		fDTDContentModelHandler = sDefaultXMLDocumentHandler;
		return new XDtdScanner();
	}
	
	@Override
	protected XMLDTDValidator createDTDValidator() {
		return new WDtdValidator();
	}
	
	@Override
	protected XMLEntityManager createEntityManager() {
		// Built from the manager passed to hCreateXmlValidator, or from null outside that call.
		return new XMLEntityManager(sXMLEntityManager);
	}
}
