/*
 * Writes the JSON HTTP response for an admin pack dialog after it has run, choosing the body from
 * the dialog's action code. A dialog without a message exception gets status 200 and a pack array,
 * a type-definition array, no body for uninstall, or a single object holding the pack. A message
 * exception becomes 503 when it is a warning and 500 otherwise.
 */
package eu.velvevo.wsp.service.adminpack;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcAdminPackSender extends SenderHttpResponseBase {

  /**
   * The class declares no fields, so one shared instance can serve every request.
   */
  public final static SvcAdminPackSender SINGLETON = new SvcAdminPackSender();

  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminPackDialog vDialog = (SvcAdminPackDialog)pDialog;
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      String vCdAction = vDialog.getCdAction();
      // A success body is written only when the dialog recorded no message exception.
      if(vDialog.getMessageException() == null) {

        if(vCdAction.equals("ListPacks")) {
          pResp.setStatus(HttpServletResponse.SC_OK);
          List<IPack> vListPacks = vDialog.getRepository().getPackMgr().listAllPacks(null);
          vJsonWriter.startArray();
          for (IPack vPack : vListPacks) {
            vJsonWriter.val(vPack);
          }
          vJsonWriter.endArray();
        }
        else if(vCdAction.equals("ListWspTypesDef")) {
          pResp.setStatus(HttpServletResponse.SC_OK);
          List<IWspTypeDef> vList = vDialog.getWspTypesDef();
          vJsonWriter.startArray();
          // A null list still produces an empty JSON array.
          if(vList != null) {
            for(IWspTypeDef vEntry : vList) {
              vJsonWriter.val(vEntry);
            }
          }
          vJsonWriter.endArray();
        }
        else if(vCdAction.equals("UninstallPack")) {
          // Uninstall answers with status 200 and no JSON body.
          pResp.setStatus(HttpServletResponse.SC_OK);          
        }
        else {
          // Any action not matched above falls through here and writes an object of the form
          // {"pack": ...}.
          pResp.setStatus(HttpServletResponse.SC_OK);
          vJsonWriter.startObject();
          vJsonWriter.key("pack").val(vDialog.getPack());
          vJsonWriter.endObject();
        }
      }
      else if(vDialog.getMessageException().getMsgType() == ILogMsg.LogType.Warning) {
        sendMsgWithStatus(503, vDialog.getMessageException(), pResp);
      }
      else {
        sendError500(vDialog.getMessageException(), pResp);
      }
    }
    catch(Exception e) {
      // Failures while building or writing the body are logged and turned into a 500 rather than
      // propagated.
      pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LogMgr.publishException(e);
    }
    finally {
      // Closing in finally releases the writer on every path, including after an exception.
      vWriter.close();
    }
  }

}
