/*
 * Plain holder pairing fSsUri with fContentOverlay text; both start null.
 */
package com.velvevo.m.bdp.item.fs;

public class XSsOverlay{
  public String fSsUri = null;
  public String fContentOverlay = null;
}
