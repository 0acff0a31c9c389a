/*
 * Turns the outcome of a task dialog into an HTTP response, choosing the output from the dialog's
 * action code and error state. Task lists go out as a JSON array, or as the raw content of one
 * task when the "format" parameter asks for a stream or download. "GetMyTasksAtRepos" writes an
 * object with the tasks plus one entry per distinct workspace, and a dialog holding a single task
 * gets one JSON object of its fields. publishTasks and writeFields share one field flow: the
 * "fields" parameter, or sDefaultFieldKeys, builds a collector, SrcFeatureFields fills it per
 * task, and writeFields emits its non-null entries.
 */
package eu.velvevo.wsp.service.wsptask;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.tasks.ISrcTask;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.provider.IReposSrcNode;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcWspTaskSender extends SenderHttpResponseBase {


  /**
   * Shared instance; the class declares no instance fields, so one object can serve every request.
   */
  public static final SvcWspTaskSender SINGLETON = new SvcWspTaskSender();

  /**
   * Field-key spec used whenever the request has no "fields" parameter; it is public and not
   * final, so reassigning it changes the output of every later request.
   */
  public static String sDefaultFieldKeys = "basis*item";
  protected static Pattern sTargetSeparator= Pattern.compile(";");


  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    final SvcWspTaskDialog vDialog = (SvcWspTaskDialog)pDialog;
    final String vCdAction = vDialog.getCdAction();
    // The error is checked before any branch so that nothing else is written once a 500 has been
    // sent.
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    // For these actions the "format" parameter decides the body: null or "JSON" gives a JSON
    // array, "stream" or "download" gives raw content, and any other value is logged as a warning
    // and answered with a 500.
    if(vCdAction.equals("GetTasks") || vCdAction.equals("FindTasks")) {
      final List<ISrcTask> vTasks = vDialog.getTasks();
      String vFormat = pReq.getParameter("format");
      if(vFormat == null || vFormat.equals("JSON")) {
        pResp.setContentType("text/plain; charset=UTF-8"); // On suppose des réponses json
        try(Writer vWriter =  getWriterUTF8(pResp)){
          publishTasks(vTasks, new JsonSerializer(vWriter), pReq);
        }
      } 
      else if(vFormat.equals("stream") || vFormat.equals("download")){
        // Un seul flux de tâche est envoyé
        ISrcTask vTask = vTasks.size() == 1 ? vTasks.get(0) : null;
        // Only a list of exactly one task can be streamed; for example, zero or two tasks both end
        // here with a 500.
        if(vTask == null) {
          sendError500(vDialog.getError(), pResp);
          return;
        }
        // Content, type, size and modification date come from the task, and only the "download"
        // format also sets a file name before HttpRespGet writes the response.
        HttpRespGet vResult=new HttpRespGet();
        vResult.setStream(SrcFeatureStreams.wrapSrcAsBlob(vTask));
        vResult.setContentType(vTask.getContentType());
        vResult.setLength(vTask.getContentSize());
        vResult.setLastModifDate(vTask.getLastModif());
        if(vFormat.equals("download")) vResult.setDownloadNameFile(vTask.getContentName());
        vResult.sendDialogResult(vDialog, pReq, pResp);
      }else {
        LogMgr.publishException("Format unknown : "+vFormat, ILogMsg.LogType.Warning);
        sendError500(null, pResp); 
      }
    }
    else if(vCdAction.equals("GetMyTasksAtRepos")) {
      pResp.setContentType("text/plain; charset=UTF-8"); // On suppose des réponses json
      try(Writer vWriter =  getWriterUTF8(pResp)){
        JsonSerializer vJson = new JsonSerializer(vWriter);
        vJson.startObject();
          // Tasks whose fields fail are dropped from "tasks" by publishTasks, while the "wsps"
          // loop below still walks every task of the dialog.
          vJson.key("tasks");publishTasks(vDialog.getTasks(), vJson, pReq);
          vJson.key("wsps");
          // Holds the workspace codes already written so each workspace is listed once; for
          // example, tasks in workspaces A, A and B give two entries.
          HashSet<String> vWspDone = new HashSet<>();
          vJson.startArray();
          for(ISrcTask vTask : vDialog.getTasks()) {
            // Each task here must expose a workspace-definition aspect, since its code is read
            // without a null check.
            final IWspDefinition vWspDef = (IWspDefinition) vTask.getAspect(IReposSrcNode.WSPDEF_TYPE);
            if(vWspDone.add(vWspDef.getWspCode())) {
              vJson.startObject();
                vJson.key("wspCd").valString(vWspDef.getWspCode());
                vJson.key("title").val(vWspDef.getWspTitle());
                vJson.key("wspMeta").val(vWspDef.getWspType());
              vJson.endObject();
            }
          }
          vJson.endArray();
        vJson.endObject();
      }
    }
    else if(vDialog.getTask() != null) {
      final ISrcTask vTask = vDialog.getTask();
      pResp.setContentType("text/plain; charset=UTF-8"); // On suppose des réponses json
      try(Writer vWriter =  getWriterUTF8(pResp)){
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        String vFieldKeys = pReq.getParameter("fields");
        if(vFieldKeys == null) vFieldKeys = sDefaultFieldKeys;   
        IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
        SrcFeatureFields.fillFields(vTask, vFields);
        writeFields(vTask, vFields, vJsonWriter);
      }
    }
    else {
      // With no task list and no single task, the response is an empty plain-text body.
      pResp.setContentType("text/plain");
      pResp.setContentLength(0);
    }
  }
  
  /**
   * Writes one JSON object per task inside an array; a task whose fields cannot be built is logged
   * with its act id and skipped, so the array may hold fewer objects than pTasks.
   */
  protected void publishTasks(List<ISrcTask> pTasks, IJsonSerializer pJson, HttpServletRequest pReq) {
    String vFieldKeys = pReq.getParameter("fields");
    if(vFieldKeys == null) {
      vFieldKeys = sDefaultFieldKeys;
    }
    IDatasCollector vFields = FieldsCollectorBuilder.newFieldsCollector(vFieldKeys);
    pJson.startArray();
    for(ISrcTask vTask : pTasks ) {
      try {
        // The collector is reused across tasks, so it is reset first to keep values of one task
        // out of the next.
        vFields.resetDatas();
        SrcFeatureFields.fillFields(vTask, vFields);
        writeFields(vTask, vFields, pJson);
      }
      catch(Exception e) {
        LogMgr.publishException(e, "Build srcFields failed for task : "+vTask.getActId());
      }
    }
    pJson.endArray();
  }
  
  
  /**
   * Emits keys in the collector's iteration order; a key whose value is null is left out rather
   * than written as null.
   */
  protected void writeFields(ISrcTask pTask, IDatasCollector pFields, IJsonSerializer pJsonWriter) throws Exception {
    pJsonWriter.startObject();
    pFields.startIterate();
    String vKey = pFields.nextDataKey();
    while(vKey != null) {
      Object vValue = pFields.getData(vKey);
      if(vValue != null) {
        pJsonWriter.key(vKey);
        pJsonWriter.val(vValue);
      }
      vKey = pFields.nextDataKey();
    }
    pJsonWriter.endObject();
  }
}
