package com.velvevo.s.co.transform.xpcom;

import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.nsIComponentManager;

/**
 * Accès au runtime XPCOM des transformations qui emploient des composants XPCOM (le
 * redimensionnement d'images HTransformerScale) : son gestionnaire de composants.
 */
public class XpcomContext {

  private XpcomContext() {
  }

  /**
   * Nothing is cached: each call asks the Mozilla singleton again.
   */
  public static nsIComponentManager getComponentManager() {
    return Mozilla.getInstance().getComponentManager();
  }
}
