/*
 * Six hooks report updates, skipped updates and errors for objects and their resources; every body
 * is empty, so calls do nothing.
 */
package com.velvevo.m.co.univers;

public class HUpdates {
   
  public void hAddError(Object aObject, Exception e) {}
  
  public void hAddErrorRessources(Object aObject, Exception e) {}
  
  public void hAddNoUpdate(Object aObject) {}
  
  public void hAddNoUpdateRessources(Object aObject) {}
  
  public void hAddUpdate(Object aObject) {}
  
  public void hAddUpdateRessources(Object aObject) {}
  
}
