/*
 * Turns a finished SvcHistoryDialog into the HTTP response. A stored error becomes an error 500,
 * and the restore-from-trash and delete actions end without a body. The listing actions and
 * RestoreFromHistory write JSON: the live node under liveNode and each listed node under
 * histNodes, each reduced to the fields named by the fields request parameter.
 */
package eu.velvevo.wsp.service.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcHistorySender extends SenderHttpResponseBase {

  /**
   * Holds no fields, so this one shared instance serves every dialog.
   */
  public static final SvcHistorySender SINGLETON = new SvcHistorySender();

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;

    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }

    String vCdAction = pDialog.getCdAction();
    // These actions leave no live node to describe, so success is returned without a body.
    if (vCdAction.equals(SvcHistoryDialog.CDACTION_RestoreTrashed)
    || vCdAction.equals(SvcHistoryDialog.CDACTION_DeletePermanently)
    || vCdAction.equals(SvcHistoryDialog.CDACTION_DeletePermanentlyAll)) {
      return;
    }

    ISrcNode vSrcLive = vDialog.getSrcNodeLive();
    List<ISrcNode> vSrcNodes = vDialog.getSrcNodes();

    // Both must be set. After a /~air listing, the live node is the workspace root. If either is
    // missing, the client gets a Sources not found error.
    if (vSrcLive != null && vSrcNodes != null) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        // One collector built from these keys is reused for every node, which is why it is reset
        // before each fill.
        String vFieldKeys = pReq.getParameter("fields");
        if (vFieldKeys != null) {
          IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
          vJsonWriter.startObject();

          vJsonWriter.key("liveNode");
          vFields.resetDatas();
          SrcFeatureFields.fillFields(vSrcLive, vFields);
          writeFields(vFields, vJsonWriter);

          vJsonWriter.key("histNodes");
          vJsonWriter.startArray();
          for (int i=0; i<vSrcNodes.size(); i++) {
            ISrcNode vSrcNode = vSrcNodes.get(i);
            vFields.resetDatas();
            SrcFeatureFields.fillFields(vSrcNode, vFields);
            writeFields(vFields, vJsonWriter);
          }
          vJsonWriter.endArray();
          vJsonWriter.endObject();
        }
      }
    } else {
      sendError500(new LogMsg("Sources not found."), pResp);
    }
  }

  /**
   * Writes one JSON object with only the keys whose collected value is non-null, so absent fields
   * are omitted rather than written as null.
   */
  protected void writeFields(IDatasCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.startObject();
    pFields.startIterate();
    for (String vKey = pFields.nextDataKey(); vKey != null; vKey = pFields.nextDataKey()) {
      Object vValue = pFields.getData(vKey);
      if (vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
    }
    pJsonWriter.endObject();
  }
}
