package org.mozilla.xpcom;

/**
 * Stand-in for Mozilla's Java-XPCOM bridge (JavaXPCOM, shipped only with the Mozilla runtime,
 * served by no registry): the base interface of XPCOM components.
 */
public interface nsISupports {

  public static final String NS_ISUPPORTS_IID = "{00000000-0000-0000-c000-000000000046}";

  /** Ce composant sous l'interface d'IID pIID, null s'il ne l'implémente pas. */
  public nsISupports queryInterface(String pIID);
}
