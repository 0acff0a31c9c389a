/*
 * Validates an item's already parsed content against a RELAX NG schema and records each reported
 * problem on the item. The schema is placed in fSchema by the loader in the same package, and
 * while it is null hFillItem does nothing. hFillItem builds a validator whose error handler is an
 * XErrorHandler bound to the item. It then replays the whole DTM document as SAX events into that
 * validator's content handler, so errors and warnings reach the item as the events stream.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import com.thaiopensource.util.OffsetSAXParseException;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;

import java.io.InputStream;

import org.apache.xerces.xni.XNIException;
import org.apache.xml.dtm.DTM;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Module effectuant une validation relax NG du XML source du contenu. Les erreurs et
 * alertes sont ajoutées à l'item.
 */
public class HModuleValidRelaxNg extends HModule implements IHModuleGenItem {

	/**
	* Schéma utilisé pour la validation
	*/
	protected Schema fSchema = null;
	
	/**
	 * Routes validator reports to one item. Errors and fatal errors become content errors and
	 * warnings become content warnings, each tagged with the same code and naming the element
	 * taken from the exception cast to OffsetSAXParseException.
	 */
	public class XErrorHandler implements ErrorHandler{
		IHItem fItem;
		
		public XErrorHandler(IHItem pItem){
			fItem = pItem;
		}

		public void error(SAXParseException pE)throws SAXException {
			try{
			    fItem.hAddContentError("system.module.valid.relaxng", pE.getLocalizedMessage(), "Element:" + ((OffsetSAXParseException)pE).getOffsetElement());
			}catch(Exception e ){
				// A failure to record the problem is wrapped in the unchecked XNIException with
				// its cause, so it can leave the handler without fitting the throws SAXException
				// signature.
				throw new XNIException("Echec à l'ajout d'une erreur dans l'item.",e);
			}
		}

		/**
		 * Fatal errors are recorded exactly like ordinary errors, with no separate kind on the
		 * item.
		 */
		public void fatalError(SAXParseException pE)throws SAXException {
			try{
			    fItem.hAddContentError("system.module.valid.relaxng", pE.getLocalizedMessage(), "Element:" + ((OffsetSAXParseException)pE).getOffsetElement());
			}catch(Exception e ){
				throw new XNIException("Echec à l'ajout d'une erreur dans l'item.",e);
			}
		}

		public void warning(SAXParseException pE) throws SAXException {
			try{
		      fItem.hAddContentWarning("system.module.valid.relaxng", pE.getLocalizedMessage(), "Element:" + ((OffsetSAXParseException)pE).getOffsetElement());
			}catch(Exception e ){
				throw new XNIException("Echec à l'ajout d'une alerte dans l'item.",e);
			}
		}
	}

	/**
	 * Constructeur
	 * @param pItemType
	 * @param pCodeModule
	 */
	public HModuleValidRelaxNg(IHItemType pItemType, String pCodeModule) {
		super(pItemType, pCodeModule);
	}
	
	@Override
	public void hFillItem(IHItem pItem, HXPathContextDyn pXpathContext, DTM pDTM) throws Exception {
		if(fSchema != null){
	        PropertyMapBuilder builder = new PropertyMapBuilder();
			ValidateProperty.ERROR_HANDLER.put(builder, new XErrorHandler(pItem));
			// A new validator is built on each call, so no validation state carries from one item
			// to the next; only the compiled schema is shared.
			Validator vn = fSchema.createValidator(builder.toPropertyMap());
			// Starting from the document node sends the entire tree through the validator rather
			// than a sub-element.
			int dtmNode=pDTM.getDocument();
			pDTM.dispatchToEvents(dtmNode, vn.getContentHandler());
		}
	}

	@Override
	public int hGetParametersType() {
		return 2;
	}

	
	@Override
	public void hFillItem(IHItem pItem, InputStream pInputStream) throws Exception {
		//Pas d'implementation, on s'appuie sur la méthode précédente
	}
	
	
}
