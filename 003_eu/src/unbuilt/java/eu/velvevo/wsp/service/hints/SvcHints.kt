/*
 * Builds a HintList for one workspace item: every registered hints provider runs over the item's
 * cached DOM, each hint gets an id from a shared atomic counter, and the covered families are
 * stamped with the build time.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.service.SvcWspBase

import java.util.concurrent.atomic.AtomicInteger

class SvcHints : SvcWspBase() {
  val idCounter = AtomicInteger()

  fun buildHints(wsp: IHWorkspace, item: ISrcNode, families: Array<String>?): HintList {
    val cache = SrcFeatureCachedObjects.getCachedDom(item as ISrcContent, false)
    val scope = HintsScope(cache.cache as ICoNode, families)
    val list = HintList(cache.srcDt)
    val ts = System.currentTimeMillis()
    listProviders(wsp).forEach {
      it.buildAllHints(wsp, item, scope) {
        // The counter is atomic and service-wide, so concurrent builds never share an id.
        it.hintId = idCounter.incrementAndGet()
        list.add(it)
        null
      }
    }
    // With no requested families, only keys the hints carry are recorded; otherwise every
    // requested family is recorded, even one with no hints.
    if(scope.families==null) {
      list.forEach { it.getFamilyKey()?.run{ list.families.putIfAbsent(this, ts) } }
    } else {
      scope.families.forEach { list.families.putIfAbsent(it, ts) }
    }
    return list
  }

  override fun newDialog(): ISvcDialog = SvcHintsDialog(this)

  fun listProviders(wsp: IHWorkspace): List<IHintsProvider> = wsp.extPoints.getList(IHintsProvider.LIST_hintsProviders) as List<IHintsProvider>? ?: listOf<IHintsProvider>()
}
