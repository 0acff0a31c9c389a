/*
 * Reads the application init XML and extends the inherited handler with universes and named sets
 * of transformers, handing every other element to the parent. A set element selects or creates the
 * manager registered under its code, and that manager stays current until the set closes. Inside
 * it, each transformation element builds one transformer by reflection and registers it. Property
 * elements then configure that transformer until it closes. Elements of this vocabulary met
 * outside that nesting go to the parent handler.
 */
package com.velvevo.c.co.servlets;

import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.WUniversHandle;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.s.co.transform.HTransformerMgr;
import com.velvevo.s.co.transform.IHTransformMgr;
import com.velvevo.s.co.transform.IHTransformer;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.properties.loaders.xml.HInitAppSaxHandler;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;

import java.net.URL;
import java.net.URLDecoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handler for the universe and transformation elements of the init file, layered over the
 * inherited handler.
 */
public class HInitAppScenariSaxHandler extends HInitAppSaxHandler {

  public static final String TAG_UNIVERS = "univers";
  public static final String TAG_XXX_ATT_CODE = "code";
  public static final String TAG_XXX_ATT_TYPE = "type";
  public static final String TAG_XXX_ATT_HREF = "href";

  public static final String TAG_TRANFORMERSET = "jeuTransformations";
  public static final String TAG_TRANFORMER = "transformation";
  public static final String TAG_PROPERTY = "property";
  public static final String TAG_XXX_ATT_KEY = "key";
  public static final String TAG_XXX_ATT_VALUE = "value";
  
  
  /**
   * Last universe handle obtained; it is overwritten by each later universe element and never
   * cleared.
   */
  protected WUniversHandle fUniversHandle = null;
  /**
   * Manager of the open transformation set; null outside a set, which stops transformation
   * elements from being handled here.
   */
  protected IHTransformMgr fTransformerMgr = null;
  /**
   * Transformer being configured; null outside a transformation, which stops property elements
   * from being handled here.
   */
  protected IHTransformer fTransformer = null;
  
  @Override
  public boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (localName.equals(TAG_UNIVERS)) {
      String code = attributes.getValue(TAG_XXX_ATT_CODE);
      // A missing or empty code skips the universe, yet the element still counts as handled and
      // true is returned.
      if ((code != null) && (!code.equals(""))) {
        try {
          // Drops the first five characters of the URL form, so a source "file:/opt/app/init.xml"
          // gives the path "/opt/app/init.xml".
          // With href, the universe is read whole from its own file, relative to this one.
          String href = attributes.getValue(TAG_XXX_ATT_HREF);
          boolean isHref = (href != null) && (!href.equals(""));
          String path = (isHref ? new URL(fUrlSource, href) : fUrlSource).toExternalForm().substring(5);
          path = URLDecoder.decode(path, "UTF-8");
          // Inline universes receive the live reader and this element's arguments, so their
          // content is read from the current parse; with href they receive null and the path of
          // the separate file.
          fUniversHandle = HUniversMgr.hGetUniversHandle(code, FsMiniFactory.newNodeFromPath(path, false), isHref ? null : new HSaxParsingEnCours(fXMLReader, uri, localName, qName, attributes));
        } catch (Exception e) {
          // Any failure is logged and parsing continues, so one bad universe does not stop the
          // others.
          HLogMgr.hPublishException(e);
        }
      }
    } else if (localName.equals(TAG_TRANFORMERSET)) {
      String code = attributes.getValue(TAG_XXX_ATT_CODE);
      // Managers are looked up by code first, so two sets with the same code add to one shared
      // manager.
      fTransformerMgr = HTransformerMgr.hGetTransformerMgr(code);
      if (fTransformerMgr == null) {
        fTransformerMgr = new HTransformerMgr();
        HTransformerMgr.hSetTransformerMgr(code, fTransformerMgr);
      }
    } else if (fTransformerMgr != null && localName.equals(TAG_TRANFORMER)) {
      String code =  attributes.getValue(TAG_XXX_ATT_CODE);
      String type = attributes.getValue(TAG_XXX_ATT_TYPE);
      if (code != null && type != null) {
        try {
          // The type must name a loadable IHTransformer class with a no-argument constructor;
          // otherwise the error is logged and the element is skipped.
          fTransformer = (IHTransformer) Class.forName(type).newInstance();
          fTransformer.wSetCode(code);
          fTransformerMgr.hSetTransformer(fTransformer);
        } catch (Exception e) {
          HLogMgr.hPublishException(e, "Echec à la lecture d'une transformation de code '"+code+"' et de type '"+type+"'.");
        }
      }
    } else if (fTransformer != null && localName.equals(TAG_PROPERTY) ) {
      String key = attributes.getValue(TAG_XXX_ATT_KEY);
      String value = attributes.getValue(TAG_XXX_ATT_VALUE);
      fTransformer.wSetProperty(key, value);
    } else {
      return super.xStartElement(uri, localName, qName, attributes);
    }
    // Reached for every element handled above; other elements return whatever the parent returns.
    return true;
  }
  
  
  @Override
  protected void xEndElement(String uri, String localName, String qName) throws Exception {
    // State is cleared only when it is set, so closing tags outside a set or transformation still
    // reach the parent.
    if (fTransformer != null && localName.equals(TAG_TRANFORMER)) {
      fTransformer = null;
    } else if (fTransformerMgr != null && localName.equals(TAG_TRANFORMERSET)) {
      fTransformerMgr = null;
    } else {
      super.xEndElement(uri, localName, qName);
    }
  }

  
  
  
}
