/*
 * Handles one batch request. InitParamsBatch first fills in the action code, plus either the task
 * stream or the task id. xExecute then asks the owning WServiceBatch to run, look up or close a
 * task, and stores the outcome in fResult, which getDialogResult hands back. Execute and
 * ExecuteSynchronous both parse the stream into a task; they differ only in whether running on the
 * calling thread is forced.
 */
package com.velvevo.m.bdp.service.batch;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.m.co.service.HSDialog;

import eu.velvevo.universe.execframe.IExecFrame;

public class HSDialogBatch extends HSDialog {
   public static final String CDACTION_EXECUTE = "Execute";
   public static final String CDACTION_EXECUTESYNCH = "ExecuteSynchronous";
   public static final String CDACTION_GETSTATUS = "GetStatus";
   public static final String CDACTION_CLOSE ="Close";
   
   /**
    * Set only by xExecute, so it stays null until one of the four batch actions has run.
    */
   protected Object fResult = null;
   protected Object fTaskStream = null;
   protected ITask fTask = null;
   protected String fTaskId = null;
   
   public HSDialogBatch(WServiceBatch pService){
      super(pService);
   }
   
   public final Object getDialogResult(IExecFrame pExecFrame){
      return fResult;
   }
   
   @Override
   protected final String wGetDefaultCdAction(){
      return CDACTION_EXECUTE;
   }
   
   @Override
   protected final IHDialog xExecute() throws Exception {
      String lCdAction = hGetCdAction();
      WServiceBatch lService = (WServiceBatch) fService;
      // Action codes are compared by reference, so the code on the dialog must be the very String
      // instance of the constant, as the interned values set by InitParamsBatch are.
      if(CDACTION_EXECUTE == lCdAction){
         ITask lTask = lService.createAndExecuteTask(this, fTaskStream, false);
         fResult = new ResultBatch(lTask);    
      } else if(CDACTION_EXECUTESYNCH == lCdAction){
         ITask lTask = lService.createAndExecuteTask(this, fTaskStream, true);
         fResult = new ResultBatch(lTask);    
      } else if(CDACTION_GETSTATUS == lCdAction){
         ITask lTask = lService.getTask(fTaskId);
         if(lTask != null){
            fResult = new ResultBatch(lTask);    
         } else {
            fResult = new WResultatError(404);
         }
      } else if(CDACTION_CLOSE == lCdAction){
         ITask lTask = lService.closeTask(fTaskId);
         if(lTask != null){
            fResult = new WResultatSimpleStatus(200);    
         } else {
            fResult = new WResultatSimpleStatus(404);
         }
      } else {
         return super.xExecute();
      }
      return this;
   }
   
      
   @Override
   public Object getParamsInitializer(IExecFrame pExecFrame){
      return new InitParamsBatch();
   }
   
}
