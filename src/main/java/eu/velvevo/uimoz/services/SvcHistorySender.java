/*
 * Answers a history dialog with a JSON object holding the live node's fields, the restored node
 * for a RestoreFromTrash action, and an array of the dialog's trashed nodes. One fields collector
 * is built from the request's fields parameter, then reset and refilled for each node before
 * fillFields writes that node as a JSON object. A dialog error, or a missing live node or node
 * list, goes through sendError. sendError sets status 500 and writes the error as XML when there
 * is one.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;
import com.velvevo.src.feature.fields.SrcFeatureFields;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.history.SvcHistoryDialog;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcHistorySender extends SenderHttpResponseBase {

  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError(vDialog, pReq, pResp);
      return;
    }
    ISrcNode vSrcLive = vDialog.getSrcNodeLive();
    List<ISrcNode> vSrcTrashed = vDialog.getSrcNodes();
    // The JSON shape needs both values; when either is null, sendError answers 500, and because no
    // dialog error is set here, the body stays empty.
    if (vSrcLive == null || vSrcTrashed == null) {
      sendError(vDialog, pReq, pResp);
      return;
    }
    hSetContentType(pResp, "text/plain; charset=UTF-8");
    Writer vWriter = hGetWriterUTF8(pResp);
    JsonSerializer vJsonWriter = new JsonSerializer(vWriter);
    try {
      String vFieldKeys = pReq.getParameter("fields");
      // The collector is built once from the fields parameter and shared by all nodes; each node
      // below resets it before filling.
      IFieldsCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
      vJsonWriter.startObject();
      
      vJsonWriter.key("liveNode");
      vFields.resetDatas();
      SrcFeatureFields.fillFields(vSrcLive, vFields);
      fillFields(vFields, vJsonWriter);
      
      // The restoredNode key appears only for RestoreFromTrash and holds JSON null when no node
      // was restored; other actions leave the key out.
      if (vDialog.hGetCdAction().equals("RestoreFromTrash")) {
        ISrcNode vSrcRestored = vDialog.getSrcNodeRestored();
        vJsonWriter.key("restoredNode");
        if (vSrcRestored != null) {
          vFields.resetDatas();
          SrcFeatureFields.fillFields(vSrcRestored, vFields);
          fillFields(vFields, vJsonWriter);
        } else {
          vJsonWriter.valNull();
        }      
      }
      
      // For example, two trashed nodes give trashNodes:[{...},{...}], and an empty list gives
      // trashNodes:[].
      vJsonWriter.key("trashNodes");
      vJsonWriter.startArray();
      for (int i=0; i<vSrcTrashed.size(); i++) {
        ISrcNode vSrcNode = vSrcTrashed.get(i);
        vFields.resetDatas();
        SrcFeatureFields.fillFields(vSrcNode, vFields);
        fillFields(vFields, vJsonWriter);
      }
      vJsonWriter.endArray();
      
      vJsonWriter.endObject();
    } finally {
      // The writer is closed even when a node fails to serialize; the exception still propagates.
      vWriter.close();
    }
  }
  
  /**
   * Writes one JSON object from the collector's current data, reading keys until nextDataKey
   * returns null. Keys with a null value are skipped, so a node without a field has no such key
   * rather than a null value.
   */
  protected void fillFields(IFieldsCollector pFields, JsonSerializer pJsonWriter) throws Exception {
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
  
  /**
   * Status 500 is set first, so the client sees a failure even when there is no error object. When
   * there is one, it is logged and written as XML, and the XML writer is closed in finally.
   */
  protected void sendError(SvcHistoryDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(500);
    if (pDialog.getError() != null) {
      LogMgr.publishMessage(pDialog.getError());
      IXmlWriter vXmlWriter = hGetXmlWriterUTF8(pResp, true);
      try {
        pDialog.getError().writeAsXmlFormat(vXmlWriter, true);
      } finally {
        vXmlWriter.close();
      }
    }
  }
}
