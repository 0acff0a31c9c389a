/*
 * Holds the link data gathered by the loader, in document order, and names WComposantGroupPages as
 * the component built from it.
 */
package com.velvevo.m.ge.composant.grouppages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IAgentData;

import java.util.ArrayList;
import java.util.List;

public class HComposantTypeGroupPages extends HComposantType {
  
  protected ArrayList fLinksList = new ArrayList();

  public HComposantTypeGroupPages() {
  }
  
  /**
   * Returns the list itself, not a copy; WComposantGroupPages.wInit reads it by index.
   */
  public List hGetLinks() {
    return fLinksList;
  }
  
  void xAddLink(IAgentData pPathDialogPage) {
    fLinksList.add(pPathDialogPage);
  }

  protected Class xGetClassComposant() {
    return WComposantGroupPages.class;
  }

}
