package org.mozilla.xpcom;

/**
 * Stand-in for Mozilla's Java-XPCOM bridge (served by no registry): the component manager, which
 * creates a component from its contract ID.
 */
public interface nsIComponentManager extends nsISupports {

  public nsISupports createInstanceByContractID(String pContractID, nsISupports pDelegate, String pIID);
}
