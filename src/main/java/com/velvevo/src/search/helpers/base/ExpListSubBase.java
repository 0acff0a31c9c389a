/*
 * Search expression holding an ordered list of sub-expressions, filled by addMember or by parsing
 * XML, where each child element becomes one member in document order. A visitor sees this node
 * first and then each member in list order.
 */
package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchExp;

import eu.velvevo.fw.util.xml.IFragmentSaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public abstract class ExpListSubBase extends ExpBase {

  protected List<ISearchExp> fMembers = new ArrayList<>();

  public List<ISearchExp> getMembers() {
    return fMembers;
  }

  public ExpListSubBase addMember(ISearchExp pExp) {
    fMembers.add(pExp);
    return this;
  }

  @Override
  public IFragmentSaxHandler initFromXml(Attributes pAtts) {
    return new ListSubExpSaxHandler();
  }

  @Override
  public boolean acceptExpVisitor(IExpVisitor pVisitor) throws Exception {
    // A false from the visitor is returned at once, so neither the members nor any later part of
    // the enclosing walk are visited.
    if (!pVisitor.visitExp(this))
      return false;
    for (ISearchExp exp : fMembers) {
      if (!exp.acceptExpVisitor(pVisitor))
        return false;
    }
    return true;
  }

  protected class ListSubExpSaxHandler extends SaxHandlerExpBase {

    @Override
    protected boolean xStartElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws Exception {
      // Each child element is built through the shared factory and appended after the earlier
      // members.
      fMembers.add(newExp(pNamespaceURI, pLocalName, pQName, pAtts));
      return true;
    }
  }

}
