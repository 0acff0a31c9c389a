/*
 * Validates an item's already-parsed XML against a RelaxNG schema that HModuleValidRelaxNgLoader
 * compiles once and stores in fSchema. For each item, hFillItem builds a fresh validator whose
 * error handler writes every problem onto that item. It then replays the DTM document as SAX
 * events into the validator, so problems are recorded while the replay runs. The stream overload
 * is empty, so only the DTM path validates.
 */
package com.velvevo.m.bdp.module.validng;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import org.apache.xml.dtm.DTM;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Valide des fichiers xml par rapport a un schema
 * La declaration du schéma se realise au niveau du loader : {@link HModuleValidRelaxNgLoader}
 */
public class HModuleValidRelaxNg extends HModule implements IHModuleGenItem{

  protected Schema fSchema = null;
  
  public HModuleValidRelaxNg(IHItemType xiItemType, String xiCodeModule) {
    super(xiItemType, xiCodeModule);
  }

  @Override
  public int hGetParametersType() {
    return 2;
  }

  @Override
  public void hFillItem(IHItem xiItem, InputStream xiInStream) throws Exception {
  }
  
  @Override
  public void hFillItem(IHItem xiItem, HXPathContextDyn xiParamsHxpc, DTM xiParamsDTM) throws Exception {
    // When no schema is set, for example because the loader could not find the schema resource,
    // the item is left untouched and gets no message.
    if(fSchema != null){
      PropertyMapBuilder builder = new PropertyMapBuilder();
      ValidateProperty.ERROR_HANDLER.put(builder, new XErrorHandler(xiItem));
      Validator validator = fSchema.createValidator(builder.toPropertyMap());
      ContentHandler h = validator.getContentHandler();
      // Events start from the document node, so the whole tree is validated. Creating a validator
      // per call keeps each item's validation state apart.
      xiParamsDTM.dispatchToEvents(xiParamsDTM.getDocument(), h);
    }
  }

  public class XErrorHandler implements ErrorHandler{
    IHItem fItem;

    public XErrorHandler(IHItem xItem){
      fItem = xItem;
    }
    
    @Override
    public void error(org.xml.sax.SAXParseException exception) throws SAXException {
      try {
        fItem.hAddContentError("system.module.valid.relaxng", exception.getLocalizedMessage(), getDescription(exception));
      } catch(Exception e) {
        throw new SAXException("Echec à l'ajout d'une erreur dans l'item.", e);
      } 
      
    }

    /**
     * Unlike XValidXmlHandler, a fatal error is only recorded and not rethrown, so this handler
     * never stops the replay by itself. It throws only when adding to the item fails.
     */
    @Override
    public void fatalError(org.xml.sax.SAXParseException exception) throws SAXException {
      try {
        fItem.hAddContentError("system.module.valid.relaxng", exception.getLocalizedMessage(), getDescription(exception));
      } catch(Exception e) {
        throw new SAXException("Echec à l'ajout d'une erreur dans l'item.", e);
      } 
      
    }

    @Override
    public void warning(org.xml.sax.SAXParseException exception) throws SAXException {
      try {
        fItem.hAddContentWarning("system.module.valid.relaxng", exception.getLocalizedMessage(), getDescription(exception));
      } catch(Exception e) {
        throw new SAXException("Echec à l'ajout d'une alerte dans l'item.", e);
      } 
    }
    
    /**
     * Les exceptions non standard implémentent une méthode suplementaire qui peut etre intéressante.
     * On recupere la description via reflexion, s'il y a lieu, sans être limité à un type d'exception particulier.
     */
    protected String getDescription(org.xml.sax.SAXParseException xiEx){
      // The class is matched by name and its method is looked up by reflection. For that class the
      // detail becomes "Element:" followed by the returned value. For any other exception, or when
      // the reflective call fails (it is then logged), the detail is null.
      try {
        if(xiEx.getClass().getName().equals("com.thaiopensource.util.OffsetSAXParseException")){
          Method lMethod = xiEx.getClass().getMethod("getOffsetElement");
          return "Element:"+lMethod.invoke(xiEx);
        }
      } catch (Exception e){
        LogMgr.publishException(e);
      }
      return null;
    }
  }
}
