/*
 * Writes the GetManifests result as a JSON array, with one object per host kept by the dialog, in
 * the dialog's order. Resource urls are not sent.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.wsp.service.cidprovider.SvcCidProvider.CidHost;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse GetManifests du fournisseur des hôtes cid, en json : un tableau des hôtes retenus,
 * <code>[{"manifestUrl":"...","is":"...","use":"export|gen|both"}...]</code>.
 */
public class SvcCidProviderSender extends SenderHttpResponseBase {

  public static final SvcCidProviderSender SINGLETON = new SvcCidProviderSender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // getHosts is only filled by GetManifests, so the dialog must have run that action.
    SvcCidProviderDialog vDialog = (SvcCidProviderDialog) pDialog;
    hSetContentType(pResp, "application/json; charset=UTF-8");
    // Closing the writer here ends the response body.
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startArray();
      // If the filter kept no host, the response is "[]".
      for (CidHost vHost : vDialog.getHosts()) {
        vJson.startObject();
        vJson.key("manifestUrl").valString(vHost.getManifestUrl());
        vJson.key("is").valString(vHost.getIs());
        // The use is written as the enum name, for example "gen".
        vJson.key("use").valString(vHost.getUse().name());
        vJson.endObject();
      }
      vJson.endArray();
    }
  }
}
