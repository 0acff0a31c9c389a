/*
 * Dialog of the assets service: for the DeployAllPacks action, which is also the default, it
 * checks the DeployAllPacks permission, then asks the service to deploy its packs and returns
 * itself as the result. Any other action is handled by the base dialog. Parameters and results use
 * the reader and sender declared in the exec frame when there is one, else the module's own.
 */
package eu.velvevo.wsp.service.assets

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.universe.execframe.IExecFrame
import eu.velvevo.core.service.SvcDialogBase

class SvcAssetsDialog(pService: SvcAssets) : SvcDialogBase(pService)
{
  /**
   * When non-null, the sender answers with a 500 error instead of a normal result; only this class
   * or subclasses can set it.
   */
  var error: ILogMsg? = null
    protected set

  override fun getDefaultCdAction() = CDACTION_DeployAllPacks

  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcAssetsReader

  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcAssetsSender

  val svc get() = fService as SvcAssets

  override fun xExecuteDialog(): IDialog = when(cdAction)
  {
    CDACTION_DeployAllPacks -> this.also {
      universe.checkPermission(SvcAssets_Perms.DeployAllPacks)
      svc.deployAllPacks()
    }

    else -> super.xExecuteDialog()
  }

  companion object
  {
    /**
     * Action to deploy all asset packs.
     */
    const val CDACTION_DeployAllPacks = "DeployAllPacks"

    const val CDACTION_OverrideOlderVersions = "OverrideOlderVersions"
  }
}
