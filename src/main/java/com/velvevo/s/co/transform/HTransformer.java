/*
 * Base for transformers: stores the code that HTransformerMgr compares with a transform type to
 * find it, and ignores properties unless a subclass overrides wSetProperty.
 */
package com.velvevo.s.co.transform;

import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

public abstract class HTransformer implements IHTransformer {

   public static HTrace sTrace  = HTraceMgr.hRegister(HTransformer.class.getName(), "Trace les erreures de transformations.");
   protected String fCode = null;

   public String hGetCode() {
      return fCode;
   }

   public void wSetCode(String aCode) {
      fCode = aCode;
   }

   public void wSetProperty(String aQNameNS, String aValue) {
      // do nothing
   }

}
