/*
 * Lets a request object append its text to a caller's StringBuffer.
 */
package com.velvevo.m.bdp.item.ora;

public interface IWReqItNetOra {

  public void xAppendRequest(StringBuffer buf)
      throws Exception;




}
