/*
 * Validates an item's parsed content against a RELAX NG schema and records every problem the
 * validator reports on the item itself. The loader compiles the schema into fSchema. hFillItem
 * then replays the whole DTM document as SAX events into a fresh validator. That validator's error
 * handler is an XErrorHandler bound to the item, so each error, fatal error or warning becomes a
 * content error or warning under the key "system.module.valid.relaxng". When no schema was set,
 * the DTM variant does nothing, and the stream variant has an empty body.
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

public class HModuleValidRelaxNg extends HModule implements IHModuleGenItem {
  /**
   * Compiled schema set by the loader from the resource named in the definition; while it is null,
   * no validation happens.
   */
  protected Schema fSchema = null;
  
  public HModuleValidRelaxNg(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }
  
  public void hFillItem(IHItem pItem, HXPathContextDyn pHXPathContextDyn, DTM pDtm) throws Exception {
    if (fSchema != null) {
      // Initialisation du validator
      PropertyMapBuilder propbuilder = new PropertyMapBuilder();
      // A new handler is made on each call so that reports land on the item currently being
      // filled, never on an earlier one.
      ValidateProperty.ERROR_HANDLER.put(propbuilder, new XErrorHandler(pItem)); 
      Validator validator = fSchema.createValidator(propbuilder.toPropertyMap());
 
      // Streams the whole document from its root node into the validator's content handler; the
      // handler's callbacks fire during this call, so the item holds every report once it returns.
      pDtm.dispatchToEvents(pDtm.getDocument(), validator.getContentHandler());
    }
  }

  public void hFillItem(IHItem pItem, InputStream pInputStream) throws Exception {
  }

  public int hGetParametersType() {
    return 2;
  }
  
  /**
   * Turns each validator report into an item message whose detail names the offending element,
   * read by casting the exception to OffsetSAXParseException.
   */
  public class XErrorHandler implements ErrorHandler {
    IHItem fItem;
    public XErrorHandler(IHItem pItem){
      fItem = pItem;
    }
    
    public void error(SAXParseException pException) throws SAXException {
      try {
        fItem.hAddContentError("system.module.valid.relaxng", pException.getLocalizedMessage(), "Element:"+((OffsetSAXParseException)pException).getOffsetElement());
      } catch (Exception e) {
        // XNIException is unchecked, so a failure to record the error carries its cause out
        // through the SAX callback chain.
        throw new XNIException("Echec à l'ajout d'une erreur dans l'item.", e);
      }
    }

    /**
     * Fatal errors are recorded the same way as ordinary errors and are not rethrown by this
     * handler.
     */
    public void fatalError(SAXParseException pException) throws SAXException {
      try {
        fItem.hAddContentError("system.module.valid.relaxng", pException.getLocalizedMessage(), "Element:"+((OffsetSAXParseException)pException).getOffsetElement());
      } catch (Exception e) {
        throw new XNIException("Echec à l'ajout d'une erreur dans l'item.", e);
      }
    }

    /**
     * Warnings go through hAddContentWarning instead, under the same key.
     */
    public void warning(SAXParseException pException) throws SAXException {
      try {
        fItem.hAddContentWarning("system.module.valid.relaxng", pException.getLocalizedMessage(), "Element:"+((OffsetSAXParseException)pException).getOffsetElement());
      } catch (Exception e) {
        throw new XNIException("Echec à l'ajout d'une alerte dans l'item.", e);
      }
    }
  }
}
