/*
 * Fills a workspace source dialog with either one reference URI from refUri or a list from
 * refUris. For the PutSrc action with a single URI, it also attaches the request body as the
 * source stream. The private-folder reader calls this method first.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SvcWspSrcReader extends HInitParams {

  public final static String PARAM_REFURI = "refUri";
  public final static String PARAM_REFURIS = "refUris";

  @Override
  public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    String vRefUri = pRequest.getParameter(PARAM_REFURI);
    // refUri wins when both parameters are present; refUris is read only when refUri is absent.
    if (vRefUri == null) {
      String vRefUris = pRequest.getParameter(PARAM_REFURIS);
      List<String> vList = new ArrayList<String>();
      // refUris is split on tab characters and empty tokens are dropped: a, tab, tab, b gives the
      // list [a, b].
      StringTokenizer vTok = new StringTokenizer(vRefUris, "\t");
      while (vTok.hasMoreTokens()) {
        vList.add(vTok.nextToken());
      }
      ((SvcWspSrcDialog) pDialog).setParamRefUris(vList);
    }
    else {
      ((SvcWspSrcDialog) pDialog).setParamRefUri(vRefUri);
      // The body stream is attached only for PutSrc with a single URI; other actions leave it
      // unset.
      if (pDialog.hGetCdAction().equals("PutSrc"))
        ((SvcWspSrcDialog) pDialog).setParamStream(pRequest.getInputStream());
    }
  }
}
