/*
 * Gathers hints for one source item from the workspace providers registered under
 * "hints:providers", gives each kept hint an id from a service-wide counter, and stamps the
 * families covered with one timestamp.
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

class SvcHints() : SvcWspBase() {

  /**
   * Shared by all calls, so ids keep rising across lists instead of restarting.
   */
  val idCounter = AtomicInteger()

  fun buildHints(wsp: IHWorkspace, item: ISrcNode, families: Array<String>?): HintList {
    val doc = SrcFeatureCachedObjects.getCachedDom(item as ISrcContent, false)
    val scope = HintsScope(doc.cache as ICoNode, families)
    return HintList(doc.srcDt).apply {
      val ts = System.currentTimeMillis()
      for (prov in listProviders(wsp)) {
        // Ignored hints are dropped before they get an id.
        prov.buildAllHints(wsp, item, scope) {
          if (it.ignored) return@buildAllHints null
          it.hintId = idCounter.incrementAndGet()
          add(it)
          null
        }
      }
      // Without a requested family list, each kept hint's family key is stamped; otherwise each
      // requested family is stamped, even one that yielded no hints.
      when (val fam = scope.families) {
        null -> for (h in this) h.familyKey?.let { this.families.putIfAbsent(it, ts); }
        else -> for (f in fam) this.families.putIfAbsent(f, ts)
      }
    }
  }

  override fun newDialog(): ISvcDialog = SvcHintsDialog(this)

  fun listProviders(wsp: IHWorkspace): List<IHintsProvider> = wsp.extPoints.getList<IHintsProvider>("hints:providers") ?: emptyList()

}
