/*
 * Declares a search expression testing the resource type against a bit mask read from XML, either
 * as a literal integer or as a variable name resolved later. The mask stays ImmutableFunc.ZEROINT
 * until initFromXml sets it.
 */
package com.velvevo.wsp.src.search.exp;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;
import com.velvevo.src.search.helpers.base.ExpBase;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Expression teste le type de la ressource
 */
public class ItemSrcType extends ExpBase {
  /**
   * Each constant is a distinct bit, so types combine with OR: wsp plus item file is 1 | 8 = 9,
   * written srcTypes="9".
   */
  public static final int SRCTYPE_WSP = 1, SRCTYPE_SPACE = 2, SRCTYPE_ITEMFOLDER = 4, SRCTYPE_ITEMFILE = 8, SRCTYPE_RESFOLDER = 0x10, SRCTYPE_RESFILE = 0x20;

  public static String ID = ItemSrcType.class.getName();

  protected ISearchFunction fSrcTypes = ImmutableFunc.ZEROINT;

  @Override
  public String getIdExp() {
    return ID;
  }

  public ISearchFunction getSrcTypes() {
    return fSrcTypes;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAttrs) throws Exception {
    String value = pAttrs.getValue("srcTypes"); //$NON-NLS-1$
    // Integer.parseInt reads decimal only, so 0x10 must be written 16; non-numeric text throws
    // NumberFormatException.
    if (value != null) fSrcTypes = new ImmutableFunc(Integer.parseInt(value));
    else {
      String varName = pAttrs.getValue("srcTypesVar"); //$NON-NLS-1$
      if (varName != null) fSrcTypes = new VarFunc(varName);
      else
        throw new Exception("Syntax error in ItemSrcType expression : no " + "srcTypes nor srcTypesVar attribute."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return null;
  }
}
