/*
 * Builds the standard set of escaping methods and file-name patterns and registers them with a
 * FormatProvider. Shared static method instances are keyed by their own getCode() into a map for
 * inline scanning. Each init method creates a provider when given null, adds Formats that pair a
 * name pattern with a scanner class, a default method and an optional method map, then returns
 * that same provider so several calls can fill one object in turn.
 */
package com.velvevo.i8n.helpers;

import com.velvevo.i8n.II8nMethod;
import com.velvevo.i8n.core.Format;
import com.velvevo.i8n.scanmeth.dtdentities.DtdEntitieMethod;
import com.velvevo.i8n.scanmeth.dtdentities.DtdEntitiesScanner;
import com.velvevo.i8n.scanmeth.inline.InlineScanner;
import com.velvevo.i8n.scanmeth.inline.methods.JsStrMethod;
import com.velvevo.i8n.scanmeth.inline.methods.RawMethod;
import com.velvevo.i8n.scanmeth.inline.methods.XmlCdataMethod;
import com.velvevo.i8n.scanmeth.inline.methods.XmlStrMethod;
import com.velvevo.i8n.scanmeth.inline.methods.XpathStrDQMethod;
import com.velvevo.i8n.scanmeth.inline.methods.XpathStrMethod;
import com.velvevo.i8n.scanmeth.inline.methods.XslAttMethod;
import com.velvevo.i8n.scanmeth.properties.PropertiesMethod;
import com.velvevo.i8n.scanmeth.properties.PropertiesScanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helper handling all the standard scanners & methods.
 */
public class DefaultFormatProvider {

  /** The default raw method. */
  public static final II8nMethod METHOD_RAW       = new RawMethod();
  /** The default xml str method. */
  public static final II8nMethod METHOD_XMLSTR    = new XmlStrMethod();
  /** The default Javascript method. */
  public static final II8nMethod METHOD_JSSTR     = new JsStrMethod(false);
  /**
   * The same JavaScript method built with its flag set to true; it has no file pattern of its own,
   * so it is reached only through its code in the inline method map.
   */
  public static final II8nMethod METHOD_JSSTRASCII     = new JsStrMethod(true);
  public static final II8nMethod METHOD_XSLATT    = new XslAttMethod();
  public static final II8nMethod METHOD_XPATHSTR  = new XpathStrMethod();
  public static final II8nMethod METHOD_XPATHSTRDQ= new XpathStrDQMethod();
  public static final II8nMethod METHOD_XMLCDATA   = new XmlCdataMethod();
  
  /**
   * The properties and DTD methods are left out of the inline method map and are used only as the
   * default method of their own formats below.
   */
  public static final II8nMethod METHOD_PROPERTIES    = new PropertiesMethod();
  public static final II8nMethod METHOD_DTDENTITIES   = new DtdEntitieMethod();
  
  /** Name of any raw file. */
  public static final Pattern PATTERN_RAW         = Pattern.compile("^.*\\.txt$", Pattern.CASE_INSENSITIVE);
  /** Name of any xml file. */
  public static final Pattern PATTERN_XMLSTR      = Pattern.compile("^.*\\.(xml|xsl|xul|rng)$", Pattern.CASE_INSENSITIVE);
  /** Name of any javascript file. */
  public static final Pattern PATTERN_JSSTR       = Pattern.compile("^.*\\.js$", Pattern.CASE_INSENSITIVE);

  
  /**
   * Patterns are anchored and case-insensitive, so the whole name must end in the extension, e.g.
   * "Messages.PROPERTIES" matches but "a.properties.bak" does not.
   */
  public static final Pattern PATTERN_PROPERTIES   = Pattern.compile("^.*\\.properties$", Pattern.CASE_INSENSITIVE);
  public static final Pattern PATTERN_DTD          = Pattern.compile("^.*\\.dtd$", Pattern.CASE_INSENSITIVE);

  /**
   * Default {@link II8nMethod} available for inline scanning.
   * @param pMap If null, a new HashMap is created.
   * @return The map
   */
  public static Map<String, II8nMethod> initDefaultAvailableInlineMethods(Map<String, II8nMethod> pMap){
    // A given map is filled in place and returned; entries are keyed by getCode(), so an existing
    // entry with the same code is replaced.
    if(pMap == null) pMap = new HashMap<String, II8nMethod>();
    pMap.put(METHOD_RAW.getCode(), METHOD_RAW);
    pMap.put(METHOD_XMLSTR.getCode(), METHOD_XMLSTR);
    pMap.put(METHOD_JSSTR.getCode(), METHOD_JSSTR);
    pMap.put(METHOD_JSSTRASCII.getCode(), METHOD_JSSTRASCII);
    pMap.put(METHOD_XMLCDATA.getCode(), METHOD_XMLCDATA);
    pMap.put(METHOD_XSLATT.getCode(), METHOD_XSLATT);
    pMap.put(METHOD_XPATHSTR.getCode(), METHOD_XPATHSTR);
    pMap.put(METHOD_XPATHSTRDQ.getCode(), METHOD_XPATHSTRDQ);
    return pMap;
  }
  
  /**
   * Default inline formats provider.
   * @param pProv Provider. It will receive the default inline formats. If null, a new one is created.
   * @return The provider
   */
  public static FormatProvider initDefaultInlineFormatsProvider(FormatProvider pProv){
    if(pProv == null) pProv = new FormatProvider();
    
    // Each format gets its own fresh HashMap from initDefaultAvailableInlineMethods(null), so
    // changing one format's map leaves the others unchanged; all three formats pass the same value
    // 1.
    pProv.addFormat(new Format(METHOD_RAW.getCode(), InlineScanner.class, METHOD_RAW, initDefaultAvailableInlineMethods(null)), PATTERN_RAW, 1);
    pProv.addFormat(new Format(METHOD_XMLSTR.getCode(), InlineScanner.class, METHOD_XMLSTR, initDefaultAvailableInlineMethods(null)), PATTERN_XMLSTR, 1);
    pProv.addFormat(new Format(METHOD_JSSTR.getCode(), InlineScanner.class, METHOD_JSSTR, initDefaultAvailableInlineMethods(null)), PATTERN_JSSTR, 1);
    return pProv;
  }
  
  
  public static FormatProvider initDefaultPropertiesFormatProvider(FormatProvider pProv){
    if(pProv == null) pProv = new FormatProvider();
    // Unlike the inline formats, no method map is passed here, only the single properties method.
    pProv.addFormat(new Format(METHOD_PROPERTIES.getCode(), PropertiesScanner.class, METHOD_PROPERTIES, null), PATTERN_PROPERTIES, 1);
    return pProv;
  }
  
  /**
   * Same shape as the properties provider, matching names ending in ".dtd" and using the DTD
   * scanner class.
   */
  public static FormatProvider initDefaultDtdEntitiesFormatProvider(FormatProvider pProv){
    if(pProv == null) pProv = new FormatProvider();
    pProv.addFormat(new Format(METHOD_DTDENTITIES.getCode(), DtdEntitiesScanner.class, METHOD_DTDENTITIES, null), PATTERN_DTD, 1);
    return pProv;
  }
  
}
