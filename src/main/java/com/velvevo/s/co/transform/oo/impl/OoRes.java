package com.velvevo.s.co.transform.oo.impl;

import com.velvevo.s.co.transform.HTransformParams;

import java.io.File;

/**
 * Wrapper qui permet de traiter une ressource en sortie des transformations OOo
 */
public class OoRes {
  
  protected Object fRes = null;
  
  public OoRes(Object pRes) {
    fRes = pRes;
  }
  
  /**
   * Only File results pass isResAllowed, so fRes is cast to File directly.
   */
  public String getInternalOoUri(OoConnection pCnx) throws Exception {
    return OoSrc.buildInternalOoUri((File)fRes, pCnx);
  }
  
  public static boolean isResAllowed(Class pResClass, HTransformParams pParams) {
    return File.class.isAssignableFrom(pResClass);
  }
}
