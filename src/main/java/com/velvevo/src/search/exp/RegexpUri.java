/*
 * Holds a regular expression compiled once from the regexp attribute, which executors read back
 * through getRegexp.
 */
package com.velvevo.src.search.exp;

import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Sélectionne les sources dont l'uri entière vérifie l'expression régulière (attribut regexp).
 */
public class RegexpUri extends ExpBase {

  public static String ID = RegexpUri.class.getName();

  /**
   * Stays null until initFromXml runs, so getRegexp returns null before parsing.
   */
  protected Pattern fRegexp = null;

  @Override
  public String getIdExp() {
    return ID;
  }

  public Pattern getRegexp() {
    return fRegexp;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vRegexp = pAtts.getValue("regexp");
    // A missing attribute stops parsing with an error, and an invalid pattern makes
    // Pattern.compile throw instead.
    if (vRegexp == null) throw new Exception("Syntax error in " + getIdExp() + " : no regexp attribute.");
    fRegexp = Pattern.compile(vRegexp);
    return null;
  }
}
