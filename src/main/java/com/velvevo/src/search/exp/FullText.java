package com.velvevo.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Sélectionne les sources dont le texte intégral contient le texte recherché (attribut
 * rawTextSearch, ou variable nommée par rawTextSearchVar).
 */
public class FullText extends ExpBase {

  public static String ID = FullText.class.getName();

  /**
   * initFromXml always replaces this default or throws, so the empty string only remains when the
   * expression is built without XML.
   */
  protected ISearchFunction fRawTextSearch = ImmutableFunc.EMPTYSTRING;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getRawTextSearch() {
    return fRawTextSearch;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) throws Exception {
    String vText = pAtts.getValue("rawTextSearch");
    // rawTextSearch wins over rawTextSearchVar when both are present.
    if (vText != null) fRawTextSearch = new ImmutableFunc(vText);
    else {
      String vVarName = pAtts.getValue("rawTextSearchVar");
      if (vVarName != null) fRawTextSearch = new VarFunc(vVarName);
      else throw new Exception("Syntax error in " + getIdExp() + " : no rawTextSearch nor rawTextSearchVar attribute.");
    }
    // The element takes no child elements.
    return null;
  }

  /**
   * Résultat de la recherche en texte intégral dans une source.
   */
  public static class FullTextResults {

    protected int fScore;

    public FullTextResults(int pScore) {
      fScore = pScore;
    }

    /**
     * @return la pertinence de la source pour le texte recherché.
     */
    public int getScore() {
      return fScore;
    }
  }
}
