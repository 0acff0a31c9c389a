/*
 * Base section with a fixed code and three editable texts (intitule, description, wait text);
 * subclasses supply the type and the page URL.
 */
package com.velvevo.m.bdp.module.viewobject;

public abstract class HSection implements IHSection {

  /**
   * Set only by the constructor and never changed. The final accessors below keep subclasses from
   * overriding this behaviour.
   */
  protected String fCode = null;
  protected String fIntitule = null;
  protected String fDescription = null;
  protected String fWaitText = null;

  public HSection(String pCode) {
    fCode = pCode;
  }

  public final String hGetCode() {
    return fCode;
  }

  public final String hGetDescription() {
    return fDescription;
  }

  public final String hGetIntitule() {
    return fIntitule;
  }

  public final void hSetDescription(String pDescription) {
    fDescription = pDescription;
  }

  public final void hSetIntitule(String pIntitule) {
    fIntitule = pIntitule;
  }

  public final String hGetWaitText() {
    return fWaitText;
  }

  public final void hSetWaitText(String pWaitText) {
    fWaitText = pWaitText;
  }

}
