package eu.velvevo.core.service.batch;

import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Dialogue du service de batch :
 * <ul>
 * <li>Execute : lit le document de tâches (paramètre "task", partie "task" d'un POST multipart, ou
 * corps d'un PUT) et lance la tâche en tâche de fond (sauf si elle préfère le thread de l'appelant) ;</li>
 * <li>ExecuteSynchronous : de même, dans le thread de l'appelant ;</li>
 * <li>GetStatus : état de la tâche "taskId" (404 si elle est inconnue) ;</li>
 * <li>Close : retire la tâche "taskId" du registre (404 si elle est inconnue).</li>
 * </ul>
 * Réponse : 200 et le statut xml d'une tâche finie, 202 et l'id d'une tâche en cours.
 */
public class SvcBatchDialog extends SvcDialogBase {

  public static final String CDACTION_EXECUTE = "Execute";
  public static final String CDACTION_EXECUTESYNCH = "ExecuteSynchronous";
  public static final String CDACTION_GETSTATUS = "GetStatus";
  public static final String CDACTION_CLOSE = "Close";

  public static final String PARAM_TASKID = "taskId";
  public static final String PARAM_TASK = "task";

  /** Document de tâches : un InputStream ou un Reader. */
  protected Object fTaskStream = null;

  protected String fTaskId = null;

  /** Tâche lancée ou consultée. */
  protected IBatchTask fTask = null;

  /** Statut http de la réponse quand elle n'a pas de tâche à rendre. */
  protected int fResultStatus = HttpServletResponse.SC_OK;

  public SvcBatchDialog(SvcBatch pService) {
    super(pService);
  }

  public void setTaskStream(Object pTaskStream) {
    fTaskStream = pTaskStream;
  }

  public void setTaskId(String pTaskId) {
    fTaskId = pTaskId;
  }

  public IBatchTask getTask() {
    return fTask;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_EXECUTE;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    SvcBatch vService = (SvcBatch) fService;
    if (CDACTION_EXECUTE.equals(vCdAction) || CDACTION_EXECUTESYNCH.equals(vCdAction)) {
      // The third argument is true only for ExecuteSynchronous. A null result leaves fTask null,
      // and the reply is the bare status, 200.
      fTask = vService.createAndExecuteTask(this, fTaskStream, CDACTION_EXECUTESYNCH.equals(vCdAction));
    } else if (CDACTION_GETSTATUS.equals(vCdAction)) {
      fTask = vService.getTask(fTaskId);
      // fTask stays null, so the Sender sends only this 404.
      if (fTask == null) fResultStatus = HttpServletResponse.SC_NOT_FOUND;
    } else if (CDACTION_CLOSE.equals(vCdAction)) {
      // fTask stays null, so Close always answers with a bare status.
      fResultStatus = vService.closeTask(fTaskId) != null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_NOT_FOUND;
    } else {
      // Any other action goes to the base dialog.
      return super.xExecuteDialog();
    }
    return this;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared by the exec frame takes precedence over this one.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : Reader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : Sender.SINGLETON;
  }

  /** Lecteur de la requête du dialogue de batch. */
  public static class Reader extends ReaderParamsBase {

    public static final Reader SINGLETON = new Reader();

    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      SvcBatchDialog vDialog = (SvcBatchDialog) pDialog;
      // A PUT always uses the Execute action, with the raw body as the document. taskId is not
      // read.
      if ("PUT".equals(pRequest.getMethod())) {
        vDialog.setCdAction(CDACTION_EXECUTE);
        vDialog.fTaskStream = pRequest.getInputStream();
      } else if ("POST".equals(pRequest.getMethod()) && FileUploadBase.isMultipartContent(new org.apache.commons.fileupload.servlet.ServletRequestContext(pRequest))) {
        List<FileItem> vParts = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(pRequest);
        for (FileItem vPart : vParts) {
          if (PARAM_TASKID.equals(vPart.getFieldName())) vDialog.fTaskId = vPart.getString(StandardCharsets.UTF_8.name());
          else if (PARAM_TASK.equals(vPart.getFieldName())) vDialog.fTaskStream = vPart.getInputStream();
          else if ("cdaction".equals(vPart.getFieldName())) vDialog.setCdAction(vPart.getString(StandardCharsets.UTF_8.name()));
        }
      } else {
        // For other requests the document comes as a string parameter. Without that parameter,
        // fTaskStream stays null.
        vDialog.fTaskId = pRequest.getParameter(PARAM_TASKID);
        String vTask = pRequest.getParameter(PARAM_TASK);
        if (vTask != null) vDialog.fTaskStream = new StringReader(vTask);
      }
    }
  }

  /**
   * Réponse : une tâche finie (ou en échec) donne 200 et son statut xml ; une tâche en cours 202 et
   * son id ; sans tâche, le statut seul.
   */
  public static class Sender extends SenderHttpResponseBase {

    public static final Sender SINGLETON = new Sender();

    @Override
    public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcBatchDialog vDialog = (SvcBatchDialog) pDialog;
      IBatchTask vTask = vDialog.fTask;
      if (vTask == null) {
        sendSimpleStatus(vDialog.fResultStatus, pResp);
        return;
      }
      IBatchTask.StatusTask vStatus = vTask.getStatus();
      // A failed task also answers 200; the failure shows only in the xml.
      if (vStatus == IBatchTask.StatusTask.Finished || vStatus == IBatchTask.StatusTask.Failed) {
        pResp.setStatus(HttpServletResponse.SC_OK);
        pResp.setContentType("text/xml; charset=UTF-8");
        // The whole xml is built in memory first, so an exception in buildRichStatus leaves the
        // body unwritten.
        StringBuilder vBuf = new StringBuilder();
        IXmlWriter vWriter = new XmlWriterAppendable(vBuf);
        vWriter.writeHeaderXml("UTF-8");
        vTask.buildRichStatus(vWriter);
        vWriter.close();
        try (Writer vOut = getWriterUTF8(pResp)) {
          vOut.append(vBuf);
        }
      } else {
        // Any other status (NotStarted, Pending) answers 202 with the task id.
        pResp.setStatus(HttpServletResponse.SC_ACCEPTED);
        pResp.setContentType("text/plain; charset=UTF-8");
        try (Writer vOut = getWriterUTF8(pResp)) {
          vOut.write(vTask.getId());
        }
      }
    }
  }
}
