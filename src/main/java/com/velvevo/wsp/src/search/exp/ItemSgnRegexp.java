/*
 * Declares a search expression that matches the resource signifier against a regular expression
 * read from XML attributes. The pattern is either a literal compiled at parse time or a variable
 * name resolved later through VarFunc.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Expression teste le signfiant de la ressource en utilisant expression régulières
 */
public class ItemSgnRegexp extends ExpBase {
  public static String ID = ItemSgnRegexp.class.getName();

  /**
   * Holds ImmutableFunc.NULL until initFromXml sets it; parsing without either attribute throws
   * instead.
   */
  protected ISearchFunction fRegexpSgn = ImmutableFunc.NULL;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRegexpSgn() {
    return fRegexpSgn;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttrs) throws Exception {
    // regexpSgn takes precedence over regexpSgnVar, and an invalid pattern makes Pattern.compile
    // throw PatternSyntaxException out of this method.
    String regexpSrc = pAttrs.getValue("regexpSgn"); //$NON-NLS-1$
    if (regexpSrc != null) fRegexpSgn = new ImmutableFunc(Pattern.compile(regexpSrc));
    else {
      regexpSrc = pAttrs.getValue("regexpSgnVar"); //$NON-NLS-1$
      if (regexpSrc != null) fRegexpSgn = new VarFunc(regexpSrc);
      else
        throw new Exception("Syntax error in ItemSgn expression : no " + "regexpSgn nor regexpSgnVar attribute."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return null;
  }
}
