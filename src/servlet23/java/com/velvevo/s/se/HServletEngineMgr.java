/*
 * Keeps a process-wide registry of servlet engines in one singleton instance. Engines are listed
 * in the order they were added and can be looked up by code.
 */
package com.velvevo.s.se;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HServletEngineMgr {
  
  protected static HServletEngineMgr sSingleton = new HServletEngineMgr();
  
  public static final HServletEngineMgr hGet(){
    return sSingleton;
  }
  
  protected List fList = new ArrayList();
  
  /**
   * A null code matches only an engine whose code is null. Otherwise codes are compared with
   * equals, and the first match in list order is returned. hAddServletEngine does not reject
   * duplicate codes.
   */
  public HServletEngine hGetServletEngine(String code){
    if (code == null) {
      for (int i = 0; i < fList.size(); i++) {
        HServletEngine lCourant = (HServletEngine) fList.get(i);
        if (lCourant.hGetCode() == null) {
          return lCourant;
        }
      }
    } else {
      for (int i = 0; i < fList.size(); i++) {
        HServletEngine lCourant = (HServletEngine) fList.get(i);
        if (lCourant.hGetCode() != null && lCourant.hGetCode().equals(code)) {
          return lCourant;
        }
      }
    }
    return null;
  }
  
  public Iterator hGetServletEngines(){
    return fList.iterator();
  }
  
  public void hAddServletEngine(HServletEngine pServletEngine){
    fList.add(pServletEngine);
  }
}
