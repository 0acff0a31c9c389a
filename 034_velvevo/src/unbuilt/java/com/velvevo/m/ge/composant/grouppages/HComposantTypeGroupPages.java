/*
 * Holds the list of link values read for a group-pages type and names the component class built
 * from it. The loader appends links in document order; WComposantGroupPages reads them when it is
 * set up.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypeGroupPages extends HComposantType {
  private static final long serialVersionUID = -2326537753853082540L;
  
  protected ArrayList fLinksList = new ArrayList();
  
  public List hGetLinks() {
    // The live list is returned, not a copy, so a caller who changes it changes this type's links.
    return fLinksList;
  }
  
  void xAddLink(IWADonnee pLink) {
    fLinksList.add(pLink);
  }
  
  static Class wComposantGroupPagesClass;
  @Override
  protected Class xGetClassComposant() {
    // Resolved by name once and cached in a static field for all instances.
    return wComposantGroupPagesClass == null ? (wComposantGroupPagesClass = classForName("com.velvevo.m.ge.composant.grouppages.WComposantGroupPages")) : wComposantGroupPagesClass;
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
