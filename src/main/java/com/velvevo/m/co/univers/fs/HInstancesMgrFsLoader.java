/*
 * When the root element starts, installs on the univers the instances manager that XInstancesMgr
 * returns for it; no other element has any effect.
 */
package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.univers.HMgrLoader;

import org.xml.sax.Attributes;

public class HInstancesMgrFsLoader extends HMgrLoader {

  protected boolean  xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    boolean result = true;
    if (hGetTagRoot().equals(localName)) {
      fUnivers.wSetInstancesMgr( XInstancesMgr.wGetInstancesMgr(fUnivers));
    }
    return result;
  }
}
