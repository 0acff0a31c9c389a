/*
 * Fills an HSDialogBatch from an HTTP request by choosing the action and supplying either a task
 * document to parse or the id of an existing task. A PUT always means Execute, with the raw
 * request body as the task document. A multipart POST is read part by part. Any other request
 * reads plain request parameters.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;

import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;

public class InitParamsBatch extends HInitParams {

   public static final String PARAM_TASKID = "taskId";
   public static final String PARAM_TASK = "task";
   
   @Override
   public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pCdAction) throws Exception {
      HSDialogBatch lDialog = (HSDialogBatch)pDialog;
      String lMethod = pRequest.getMethod();
      if(lMethod.equals("PUT")){
         lDialog.hSetCdAction(HSDialogBatch.CDACTION_EXECUTE);
         // The stream stays open on the dialog and is read only later, when xExecute passes it to
         // createAndExecuteTask for parsing.
         lDialog.fTaskStream = pRequest.getInputStream();
      } else {
         if((lMethod.equals("POST"))
            && FileUploadBase.isMultipartContent(pRequest)){
            DiskFileUpload lUpload = new DiskFileUpload();
            // Parts are applied in order, so when a field name repeats the last part wins; fields
            // with other names are ignored.
            List<FileItem> lParts = lUpload.parseRequest(pRequest);
            for(int lIdx = 0 ; lIdx < lParts.size(); lIdx++){
               FileItem lPart = lParts.get(lIdx);
               String lFieldName = lPart.getFieldName();
               if(PARAM_TASKID.equals(lFieldName)){
                  lDialog.fTaskId  = lPart.getString();
               }
               else if(PARAM_TASK.equals(lFieldName)){
                  lDialog.fTaskStream = lPart.getInputStream();
               }
               else if("cdaction".equals(lFieldName)){
                  String lCdAction = lPart.getString();
                  // Interned so that the reference comparisons in HSDialogBatch.xExecute can match
                  // the action constants.
                  pDialog.hSetCdAction(lCdAction.intern());
               }
            }
         } else {
            String lCdAction = pRequest.getParameter("cdaction");
            if(lCdAction.equals(HSDialogBatch.CDACTION_EXECUTE)){
               lDialog.hSetCdAction(HSDialogBatch.CDACTION_EXECUTE);
               // The task document arrives as text in the task parameter and is wrapped in a
               // Reader, which createAndExecuteTask turns into its SAX input.
               lDialog.fTaskStream = new StringReader(pRequest.getParameter(PARAM_TASK));
            }
            else if(lCdAction.equals(HSDialogBatch.CDACTION_GETSTATUS)){
               lDialog.hSetCdAction(HSDialogBatch.CDACTION_GETSTATUS);
               lDialog.fTaskId  = pRequest.getParameter(PARAM_TASKID);
            }
            else if(lCdAction.equals(HSDialogBatch.CDACTION_CLOSE)){
               lDialog.hSetCdAction(HSDialogBatch.CDACTION_CLOSE);
               lDialog.fTaskId  = pRequest.getParameter(PARAM_TASKID);
            } else {
               lDialog.hSetCdAction(lCdAction);
            }
         }
      }
   }
   
   @Override
   public boolean isInitFromServletFullyHandled(){
      return true;
   }
   
}
