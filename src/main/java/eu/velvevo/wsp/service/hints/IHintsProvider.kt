/*
 * Contract for hint sources registered under the hints:providers extension list; each reports
 * hints through the addHint callback.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode

import eu.velvevo.core.hint.IHint

interface IHintsProvider {
  fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint?)

  companion object {
    const val LIST_hintsProviders: String = "hints:providers"
  }

}
