/*
 * External-process call that adds a "wspCd" variable holding the code of the workspace of the
 * material's root source node, empty when it has no workspace aspect; other keys go to the base.
 */
package eu.velvevo.wsp.kdo

import com.velvevo.m.bdp.item.IHWorkspace
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.call.CallExternProcess
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.wsp.item.IWspSrc

class CallExternProcessInWsp : CallExternProcess()
{
  override fun resolveVar(key: String, m: IMaterial, c: DoCtx) = when(key)
  {
    "wspCd" -> m.root.srcNode.getAspect<IHWorkspace>(IWspSrc.WORKSPACE_ASPECT_TYPE)?.hGetCodeWorkspace() ?: ""
    else -> super.resolveVar(key, m, c)
  }
}
