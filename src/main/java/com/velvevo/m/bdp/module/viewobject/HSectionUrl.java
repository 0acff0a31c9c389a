/*
 * Section whose page URL comes from the first source that is set: urlIhm appended to the IHM base
 * URL, then urlService mapped onto the service servlet, and otherwise the absolute URL as stored,
 * which may be null.
 */
package com.velvevo.m.bdp.module.viewobject;

import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.univers.HContextExecHttpServlet;
import com.velvevo.s.fw.log.HLogMgr;

import java.net.URLEncoder;

public class HSectionUrl extends HSection implements IHSection {

  /**
   * The three URLs are written directly by HModuleViewObjectLoader, which sets at most one per
   * tag.
   */
  protected String fUrlInIhm = null;
  protected String fUrlAbs = null;
  protected String fUrlService = null;

  /**
   * @param pCode
   *            Code de la section.
   */
  public HSectionUrl(String pCode) {
    super(pCode);
  }

  public String hGetType() {
    // Always "url", whatever URLs are set.
    return IHSection.TYPE_SECTION_URL;
  }

  public String hGetUrlPage(IHDialog pDialog) {
    final HContextExecHttpServlet vCtx = pDialog.hGetUnivers().hGetContextExecHttpServlet();
    if (fUrlInIhm != null)
      return vCtx.hGetUrlIhm().concat(fUrlInIhm);
    else if (fUrlService != null) {
      String vUriIItem = null;
      try {
        // The cast requires the dialog to be an HSDialogViewObject. If encoding throws, the error
        // is logged and vUriIItem stays null, so "null" is appended as the parameter.
        vUriIItem = URLEncoder.encode(((HSDialogViewObject) pDialog).hGetUri(), "UTF-8");
      } catch (final Exception e) {
        HLogMgr.hPublishException(e);
      }
      // A '?' past index 0 means a query already exists: "/x?a=1" becomes ".../u/x?a=1&param=...".
      if (fUrlService.indexOf('?') > 0)
        return vCtx.hGetUrlWebApp() + vCtx.hGetUrlServletService() + "/" + pDialog.hGetUnivers().hGetCode() + "/u" + fUrlService + "&param=" + vUriIItem;
      else
        return vCtx.hGetUrlWebApp() + vCtx.hGetUrlServletService() + "/" + pDialog.hGetUnivers().hGetCode() + "/u" + fUrlService + "?param=" + vUriIItem;
    } else
      return fUrlAbs;
  }
}
