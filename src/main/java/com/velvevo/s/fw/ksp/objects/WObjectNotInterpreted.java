/*
 * Copies a span of template source to the output byte for byte, without interpreting it.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObject;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.WObject;
import com.velvevo.s.fw.ksp.XWindowOnSource;

public class WObjectNotInterpreted extends WObject implements IWKspObject {

  private XWindowOnSource fWindow = null;

  /**
   * Ecriture telle quelle de la portion de source couverte par fWindow
   */
  public void hProceed(HKspContextPage pContextPage) throws Exception {
    byte[] source = fWindow.fParser.hGetSource();
    // The span starts at fBegin and stops before fEndExclude, so a window from 10 to 25 writes 15
    // bytes of the parser's source.
    pContextPage.hGetOutput().write(
        source,
        fWindow.fBegin,
        (fWindow.fEndExclude - fWindow.fBegin));
  }// hProceed

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam)
      throws Exception {
    super.wInitiate(pParent, pParam);
    // The window comes from the "=C" entry of the parameters, so hProceed needs wInitiate to have
    // run.
    fWindow = (XWindowOnSource) pParam.hGetValue("=C");
  }
}
