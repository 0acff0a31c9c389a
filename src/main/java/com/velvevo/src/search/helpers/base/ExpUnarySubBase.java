/*
 * Search expression with a single sub-expression, set by setSubExp or taken from a child XML
 * element. A visitor sees this node first and then the sub-expression.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

public abstract class ExpUnarySubBase extends ExpBase {

  protected ISearchExp fSubExp = null;

  public ISearchExp getSubExp() {
    return fSubExp;
  }

  public ExpUnarySubBase setSubExp(ISearchExp pSubExp) {
    fSubExp = pSubExp;
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) {
    return new UnarySubExpSaxHandler();
  }

  @Override
  public boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception {
    if (!pVisitor.visitExp(this))
      return false;
    // With no sub-expression set, the walk stops at this node and counts as completed.
    if (fSubExp != null)
      return fSubExp.acceptExpVisitor(pVisitor);
    return true;
  }

  protected class UnarySubExpSaxHandler extends SaxHandlerExpBase {

    @Override
    protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      // Each child element overwrites fSubExp, so with several children only the last one is kept.
      fSubExp = newExp(pNamespaceURI, pLocalName, pQName, pAtts);
      return true;
    }

  }

}
