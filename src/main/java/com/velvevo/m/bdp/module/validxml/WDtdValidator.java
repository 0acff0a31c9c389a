/*
 * Validates against a grammar set through hSetGrammar, ignoring the document's own doctype. That
 * grammar is stored and declared when the first element starts.
 */
package com.velvevo.m.bdp.module.validxml;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLDTDDescription;
import org.apache.xerces.impl.dtd.XMLDTDValidator;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;

public class WDtdValidator extends XMLDTDValidator {

	DTDGrammar fSelectedGrammar = null;
	protected boolean fFirstElement = true;
	
	public WDtdValidator() {
		super();
	}

	/**
	 * Left empty so a DOCTYPE in the document never selects a grammar.
	 */
	public void doctypeDecl(String rootElement, String publicId, String systemId, Augmentations augs) throws XNIException {
	}

	public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
		// On the first element, declare the selected grammar in place of the document's doctype.
		if (fFirstElement) {
			fFirstElement=false;
			// With no grammar set, elements go to the base validator with no doctype declared.
			if (fSelectedGrammar != null) {
				fGrammarBucket.putGrammar(fSelectedGrammar);
				XMLDTDDescription desc = (XMLDTDDescription)fSelectedGrammar.getGrammarDescription();
	            // Passes the grammar's own root name and ids as the doctype, matching the
	            // description just stored in the bucket.
	            super.doctypeDecl(desc.getRootName(), desc.getPublicId(), desc.getExpandedSystemId(), augs);
			}
		}
		super.startElement(element, attributes, augs);
	}

	public void hSetGrammar(DTDGrammar pDTDGrammar){
		fSelectedGrammar = pDTDGrammar;
	}
}
