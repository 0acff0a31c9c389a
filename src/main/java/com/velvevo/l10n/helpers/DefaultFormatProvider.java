/*
 * Supplies shared escaping-method singletons and file-name patterns, plus static init methods that
 * register Format entries in a FormatProvider. Each Format binds a code, a scanner class, a
 * default method and optionally a map of inline methods keyed by code. It is added with a pattern
 * that selects the files it applies to. Every init method creates a provider when given null and
 * returns it, so several can be applied to one provider in turn.
 */
package com.velvevo.l10n.helpers;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.core.Format;
import com.velvevo.l10n.scanmeth.inline.InlineScanner;
import com.velvevo.l10n.scanmeth.inline.methods.CssMethod;
import com.velvevo.l10n.scanmeth.inline.methods.HashPasswordMethod;
import com.velvevo.l10n.scanmeth.inline.methods.HtmlStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.JsStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.JsonStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.RawMethod;
import com.velvevo.l10n.scanmeth.inline.methods.ShMethod;
import com.velvevo.l10n.scanmeth.inline.methods.UrlMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XmlCdataMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XmlStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XpathStrDQMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XpathStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XslAttMethod;
import com.velvevo.l10n.scanmeth.properties.PropertiesMethod;
import com.velvevo.l10n.scanmeth.properties.PropertiesScanner;
import com.velvevo.l10n.scanmeth.properties.PropertiesUtf8Scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DefaultFormatProvider {

   /**
    * These instances are shared by every Format and every inline-method map built here, so any
    * state they hold is shared across all formats.
    */
   public static final IL10nMethod METHOD_RAW = new RawMethod();
   public static final IL10nMethod METHOD_XMLSTR = new XmlStrMethod();
   public static final IL10nMethod METHOD_HTMLSTR = new HtmlStrMethod();
   /**
    * METHOD_JSSTR and METHOD_JSSTRASCII differ only in the boolean passed to JsStrMethod.
    */
   public static final IL10nMethod METHOD_JSSTR = new JsStrMethod(false);
   public static final IL10nMethod METHOD_JSSTRASCII = new JsStrMethod(true);
   public static final IL10nMethod METHOD_JSONSTR = new JsonStrMethod(false);
   public static final IL10nMethod METHOD_SH = new ShMethod();
   public static final IL10nMethod METHOD_CSS = new CssMethod();
   public static final IL10nMethod METHOD_URL = new UrlMethod();
   public static final IL10nMethod METHOD_HASHPASSWORD_SHA256 = new HashPasswordMethod("SHA256");

   public static final IL10nMethod METHOD_XSLATT = new XslAttMethod();
   public static final IL10nMethod METHOD_XPATHSTR = new XpathStrMethod();
   public static final IL10nMethod METHOD_XPATHSTRDQ = new XpathStrDQMethod();
   public static final IL10nMethod METHOD_XMLCDATA = new XmlCdataMethod();

   public static final IL10nMethod METHOD_PROPERTIES = new PropertiesMethod();
   /**
    * Unlike METHOD_PROPERTIES, this one is built with the explicit arguments "propertiesUtf8" and
    * true rather than the no-argument constructor.
    */
   public static final IL10nMethod METHOD_PROPERTIESUTF8 = new PropertiesMethod("propertiesUtf8", true);

   /**
    * Each pattern must match the whole file name and ignores case, so NOTES.TXT and app.Yaml
    * select the raw format while notes.txt.bak matches none.
    */
   public static final Pattern PATTERN_RAW = Pattern.compile("^.*\\.(txt|manifest|mf|conf|ini|yaml|yml|toml)$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_SH = Pattern.compile("^.*\\.(sh)$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_XMLSTR = Pattern.compile("^.*\\.(xml|xhtml|xsl|xul|rng|rdf|wed|svg)$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_HTMLSTR = Pattern.compile("^.*\\.(html)$", Pattern.CASE_INSENSITIVE);
   /**
    * Files ending in .py and .nsh use the JS string method too, and .java and .kt files use the
    * JSON one below.
    */
   public static final Pattern PATTERN_JSSTR = Pattern.compile("^.*\\.(js|ts|tsx|nsh|py)$", Pattern.CASE_INSENSITIVE);
   /**
    * bundle.js.map matches only here, since PATTERN_JSSTR needs the name to end in .js; likewise,
    * .jsm matches only PATTERN_JSSTRASCII.
    */
   public static final Pattern PATTERN_JSONSTR = Pattern.compile("^.*\\.(json|js\\.map|java|kt)$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_JSSTRASCII = Pattern.compile("^.*\\.jsm$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_CSS = Pattern.compile("^.*\\.css$", Pattern.CASE_INSENSITIVE);
   public static final Pattern PATTERN_PROPERTIES = Pattern.compile("^.*\\.properties$", Pattern.CASE_INSENSITIVE);

   /**
    * Registers thirteen methods under their getCode values; METHOD_SH and the two properties
    * methods are not included. With a non-null map, the entries are added in place, replacing any
    * existing entry with the same code, and the same map is returned.
    */
   public static Map<String, IL10nMethod> initDefaultAvailableInlineMethods(Map<String, IL10nMethod> pMap) {
      if(pMap == null) pMap = new HashMap<>();
      pMap.put(METHOD_RAW.getCode(), METHOD_RAW);
      pMap.put(METHOD_XMLSTR.getCode(), METHOD_XMLSTR);
      pMap.put(METHOD_HTMLSTR.getCode(), METHOD_HTMLSTR);
      pMap.put(METHOD_JSSTR.getCode(), METHOD_JSSTR);
      pMap.put(METHOD_JSSTRASCII.getCode(), METHOD_JSSTRASCII);
      pMap.put(METHOD_JSONSTR.getCode(), METHOD_JSONSTR);
      pMap.put(METHOD_CSS.getCode(), METHOD_CSS);
      pMap.put(METHOD_URL.getCode(), METHOD_URL);
      pMap.put(METHOD_HASHPASSWORD_SHA256.getCode(), METHOD_HASHPASSWORD_SHA256);
      pMap.put(METHOD_XMLCDATA.getCode(), METHOD_XMLCDATA);
      pMap.put(METHOD_XSLATT.getCode(), METHOD_XSLATT);
      pMap.put(METHOD_XPATHSTR.getCode(), METHOD_XPATHSTR);
      pMap.put(METHOD_XPATHSTRDQ.getCode(), METHOD_XPATHSTRDQ);
      return pMap;
   }

   /**
    * Same as the two-argument form, with null inline identifiers.
    */
   public static FormatProvider initDefaultInlineFormatsProvider(FormatProvider pProv) {
      return initDefaultInlineFormatsProvider(pProv, null);
   }

   /**
    * Registers eight formats, one per pattern, all using InlineScanner with their own method as
    * the default. The URL, hash, CDATA, XSL and XPath methods get no format of their own here and
    * appear only in the inline-method maps. Each Format gets a freshly built map rather than one
    * shared among them.
    */
   public static FormatProvider initDefaultInlineFormatsProvider(FormatProvider pProv, IL10nFormat.InlineIdentifiers pIdentifiers) {
      if (pProv == null) pProv = new FormatProvider();
      pProv.addFormat(
         new Format(METHOD_RAW.getCode(), InlineScanner.class, METHOD_RAW, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_RAW, 1);
      pProv.addFormat(
         new Format(METHOD_XMLSTR.getCode(), InlineScanner.class, METHOD_XMLSTR, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_XMLSTR, 1);
      pProv.addFormat(
         new Format(METHOD_HTMLSTR.getCode(), InlineScanner.class, METHOD_HTMLSTR, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_HTMLSTR, 1);
      pProv.addFormat(
         new Format(METHOD_JSSTR.getCode(), InlineScanner.class, METHOD_JSSTR, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_JSSTR, 1);
      pProv.addFormat(
         new Format(METHOD_JSSTRASCII.getCode(), InlineScanner.class, METHOD_JSSTRASCII, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_JSSTRASCII, 1);
      pProv.addFormat(
         new Format(METHOD_JSONSTR.getCode(), InlineScanner.class, METHOD_JSONSTR, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_JSONSTR, 1);
      pProv.addFormat(new Format(METHOD_SH.getCode(), InlineScanner.class, METHOD_SH, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_SH, 1);
      pProv.addFormat(new Format(METHOD_CSS.getCode(), InlineScanner.class, METHOD_CSS, initDefaultAvailableInlineMethods(null)).setInlineIdentifiers(pIdentifiers),
         PATTERN_CSS, 1);
      return pProv;
   }

   /**
    * Handles properties files with InlineScanner and the full inline-method map, unlike
    * initDefaultPropertiesFormatProvider, which uses PropertiesScanner and no map.
    */
   public static FormatProvider initDefaultInlinePropertiesFormatProvider(FormatProvider pProv, IL10nFormat.InlineIdentifiers pIdentifiers) {
      if (pProv == null) pProv = new FormatProvider();
      pProv.addFormat(new Format(METHOD_PROPERTIES.getCode(), InlineScanner.class, METHOD_PROPERTIES, initDefaultAvailableInlineMethods(null))
         .setInlineIdentifiers(pIdentifiers), PATTERN_PROPERTIES, 1);
      return pProv;
   }

   /**
    * Same as the inline properties registration but with METHOD_PROPERTIESUTF8. It also uses
    * PATTERN_PROPERTIES, so applying both to one provider registers two formats for the same
    * files.
    */
   public static FormatProvider initDefaultInlinePropertiesUtf8FormatProvider(FormatProvider pProv, IL10nFormat.InlineIdentifiers pIdentifiers) {
      if (pProv == null) pProv = new FormatProvider();
      pProv.addFormat(new Format(METHOD_PROPERTIESUTF8.getCode(), InlineScanner.class, METHOD_PROPERTIESUTF8, initDefaultAvailableInlineMethods(null))
         .setInlineIdentifiers(pIdentifiers), PATTERN_PROPERTIES, 1);
      return pProv;
   }

   /**
    * Uses PropertiesScanner with a null inline-method map in place of InlineScanner.
    */
   public static FormatProvider initDefaultPropertiesFormatProvider(FormatProvider pProv) {
      if (pProv == null) pProv = new FormatProvider();
      pProv.addFormat(new Format(METHOD_PROPERTIES.getCode(), PropertiesScanner.class, METHOD_PROPERTIES, null), PATTERN_PROPERTIES, 1);
      return pProv;
   }

   /**
    * Counterpart of the above, using PropertiesUtf8Scanner and METHOD_PROPERTIESUTF8 on the same
    * pattern.
    */
   public static FormatProvider initDefaultPropertiesUtf8FormatProvider(FormatProvider pProv) {
      if (pProv == null) pProv = new FormatProvider();
      pProv.addFormat(new Format(METHOD_PROPERTIESUTF8.getCode(), PropertiesUtf8Scanner.class, METHOD_PROPERTIESUTF8, null), PATTERN_PROPERTIES, 1);
      return pProv;
   }

}
