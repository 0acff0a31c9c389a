/*
 * Keeps one shared manager mapping pool codes to template pools. hGetPoolTemplatesXsl returns null
 * for an unknown code. hGetOrCreatePoolTemplatesXsl reads the map without locking and enters the
 * synchronized creator only on a miss. The creator checks again, so only one pool is stored per
 * code.
 */
package com.velvevo.s.fw.util.xsl;

import com.velvevo.s.fw.log.HLogMgr;

import java.util.HashMap;

public class HPoolTemplatesXslMgr {

  private static HPoolTemplatesXslMgr sSingleton = new HPoolTemplatesXslMgr();

  /**
   * Loops endlessly, looking up the pool with code pooltest, turning on update checks and setting
   * its root. Any exception is logged to standard output.
   */
  public static void main(String[] args) {
    HPoolTemplatesXslMgr vInstance = HPoolTemplatesXslMgr.hGet();
    HLogMgr.hSubscribeString(System.out);
    while (true) {
      try {
        HPoolTemplatesXsl vPool = vInstance.hGetPoolTemplatesXsl("pooltest");
        vPool.hSetCheckUpdates(true);
        vPool.hSetRootUrl("C:/temp/");

      } catch (Exception e) {
        HLogMgr.hPublishException(e);
      }

    }
  }

  public static HPoolTemplatesXslMgr hGet() {
    return sSingleton;
  }

  private HashMap sPoolList = new HashMap();

  public final HPoolTemplatesXsl hGetPoolTemplatesXsl(String pCode) {
    return (HPoolTemplatesXsl) sPoolList.get(pCode);
  }

  public final HPoolTemplatesXsl hGetOrCreatePoolTemplatesXsl(String pCode) {
    HPoolTemplatesXsl vTemplate = (HPoolTemplatesXsl) sPoolList.get(pCode);
    if (vTemplate == null) {
      vTemplate = xCreerPoolTemplatesXsl(pCode);
    }
    return vTemplate;
  }

  /**
   * The second lookup under the lock covers another caller creating the same code between the
   * first read and entering here.
   */
  private final synchronized HPoolTemplatesXsl xCreerPoolTemplatesXsl(String pCode) {
    HPoolTemplatesXsl vTemplate = (HPoolTemplatesXsl) sPoolList.get(pCode);
    if (vTemplate == null) {
      vTemplate = new HPoolTemplatesXsl(pCode);
      sPoolList.put(pCode, vTemplate);
    }
    return vTemplate;
  }

}
