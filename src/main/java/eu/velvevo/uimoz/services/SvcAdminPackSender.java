/*
 * Writes the JSON answer for the pack administration dialog once it has run. A recorded exception
 * message takes priority over the action: the reply is then status 500 with an object carrying
 * error=true and the message. Otherwise ListPacks gets the array of packs, UninstallPack gets only
 * status 200, and any other action gets an object holding the dialog's pack. Exceptions raised
 * while writing set status 500 and are logged rather than rethrown, and the writer is closed in
 * every case.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.service.adminpack.SvcAdminPackDialog;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminPackSender extends SenderHttpResponseBase {
  
  /**
   * Génération de la réponse à la requète :<br>
   */
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pRes) throws Exception {
    // On connait le type de dialogue
    SvcAdminPackDialog dialog = (SvcAdminPackDialog)pDialog;
    // Format de la réponse
    hSetContentType(pRes, "text/plain; charset=UTF-8");
    Writer out = hGetWriterUTF8(pRes);
    JsonSerializer jsonWriter = new JsonSerializer(out);
    try {
      String cdAction = pDialog.hGetCdAction();
      
      // Checked before the action code, so a failed ListPacks or InstallPack also answers with the
      // error object.
      if(dialog.getMessageException() != null) {
        pRes.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        jsonWriter.startObject();
        jsonWriter.key("error").valBoolean(true);
        jsonWriter.key("msgLog").val(dialog.getMessageException());
        jsonWriter.endObject();
      }

      else if(cdAction.equals("ListPacks")) {
        pRes.setStatus(HttpServletResponse.SC_OK);
        List<IPack> packs = dialog.getRepository().getPackMgr().listAllPacks(null);
        jsonWriter.startArray();
        for (Iterator<IPack> iterator = packs.iterator(); iterator.hasNext();) {
          IPack aPack = iterator.next();
          // Packs whose installation failed are left out, so the array can be shorter than the
          // manager's list, or empty.
          if(aPack.getInstallStatus() != IPack.InstallStatus.installFailed) {
            jsonWriter.val(aPack);            
          }
        }
        jsonWriter.endArray();
      }

      else if(cdAction.equals("UninstallPack")) {
        pRes.setStatus(HttpServletResponse.SC_OK);
      }

      else {
        pRes.setStatus(HttpServletResponse.SC_OK);
        jsonWriter.startObject();
        jsonWriter.key("pack").val(dialog.getPack());
        jsonWriter.endObject();
      }
      
    } catch (Exception e) {
      pRes.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    } finally {
      // Closing here runs after both success and failure, so the UTF-8 writer is released even
      // when serialization stops halfway.
      out.close();
    }
  }
}
