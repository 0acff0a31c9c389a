/*
 * Exception raised when no item type matches a source URI; it keeps the rejected URI and adds a
 * formatted message.
 */
package com.velvevo.m.bdp.item.fs;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;

public class NoItemTypeFoundException extends ScException {

  protected String fSrcUriRejected;

  public NoItemTypeFoundException(String pUriRejected) {
    LogMgr.addMessage(this, "No item type found for : '%s'", pUriRejected);
    fSrcUriRejected = pUriRejected;
  }

  public String getSrcUriRejected() {
    return fSrcUriRejected;
  }

}
