/*
 * Six hAdd methods cover errors, no-updates and updates, each with a resources variant; all have
 * empty bodies.
 */
package com.velvevo.m.co.univers;

public class HUpdates {
  
  public void hAddError(Object pRef, Exception pEx){}
  public void hAddErrorRessources(Object pRef, Exception pEx){}
  public void hAddNoUpdate(Object pRef){}
  public void hAddNoUpdateRessources(Object pRef){}
  public void hAddUpdate(Object pRef){}
  public void hAddUpdateRessources(Object pRef){}
  
}
