/*
 * Handles the counter service's GetCounters request. The servlet reader fills paramSrcRef before
 * xExecuteDialog runs, and the sender reads it afterwards. getParamsInitializer and
 * getDialogResult use the shared svcCountersReader and svcCountersSender unless the exec frame
 * declares its own. xExecuteDialog only checks permissions and returns itself, so the sender
 * writes the response.
 */
package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.src.Node_Perms
import com.velvevo.src.aspect.ISrcAspectable

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class WspSvcCounterDialog(pService: IService) : SvcDialogBase(pService) {
   /**
    * Holds the raw srcRef request parameter. It stays null when the request omits it.
    */
   var paramSrcRef : String? = null

   override fun getDefaultCdAction() : String = CDACTION_GetCounters

   override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) : Any{
      return  pDeclaredInExecFrame ?: svcCountersReader
   }

   override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) : Any{
      return  pDeclaredInExecFrame ?: svcCountersSender
   }

   override fun xExecuteDialog(): IDialog {
      return when(cdAction) {
         CDACTION_GetCounters -> {
            // Reading counters requires read permission on the workspace root node and on the requested node.
            svc.workspace.let { vWorkspace ->
               vWorkspace.checkPermission(Node_Perms.read_node, vWorkspace.findNodeByUri("") as ISrcAspectable)
               // With no srcRef, only the root check runs, and the sender then answers 400.
               paramSrcRef?.let { vSrcUri ->
                  vWorkspace.checkPermission(Node_Perms.read_node, vWorkspace.findNodeByUri(vSrcUri) as ISrcAspectable)
               }
            }
            // Returns the dialog itself, with paramSrcRef set, for the result sender to use.
            this
         }
         else -> super.xExecuteDialog()
      }
   }

   /**
    * Cast throws if the dialog was built for a service other than WspSvcCounter.
    */
   val svc : WspSvcCounter
      get() = fService as WspSvcCounter

   companion object {
      @SafeCdAction
      const val CDACTION_GetCounters = "GetCounters"
   }
}
