package eu.velvevo.wsp.wspsvc.cfg

import com.velvevo.m.bdp.item.IUriChange
import com.velvevo.m.bdp.item.IUriChangeListener
import com.velvevo.m.bdp.item.UriEventType
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.fw.util.collections.SecuredBag
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.wspsvc.WspSvcBase
import java.util.HashMap
import java.util.LinkedHashMap
import org.w3c.dom.Document

/**
 * Service que permet de lire et de traiter une donnée de configuration en écoutant les événements de mise à jour de la donnée.
 */
class WspCfgItem : WspSvcBase(SVCCODE), IUriChangeListener {

	companion object {
		const val SVCCODE = "wspCfgItem"
	}

	/**
	 * Maps a conf code to its refUri. Several codes may share one refUri.
	 */
	private var confs: MutableMap<String, String>? = null // code -> RefUri
	private var confsNodes: MutableMap<String, ISrcNode>? = null
	private var confsHandlers: MutableMap<String, IWspCfgHandler>? = null
	private var updateListeners: SecuredBag<IWspConfChangeListener>? = null

	/**
	 * Retourne un ISrcNode de la conf voulu.
	 *
	 * @param code
	 * Le code de la conf parmi celle déclarée par le services.
	 */
	fun confAsSrcNode(code: String): ISrcNode? {
		// Nodes are resolved lazily and cached per code. A null result is stored but still looks
		// missing, so the lookup is retried on the next call.
		if (confsNodes == null) confsNodes = HashMap()
		if (confsNodes!![code] == null) {
			val vWksNode = workspace.findNodeByUri("") as ISrcNode
			confsNodes!![code] = SrcFeatureIds.findNodeByRefUri(vWksNode, confs!![code])
		}
		return confsNodes!![code]
	}

	/**
	 * Retourne un Document Xml GTHML de la conf voulu.
	 *
	 * @param code
	 * Le code d'une conf parmi celle déclarée par le services.
	 */
	fun confAsXml(code: String): Document? {
		val vSrcNd = confAsSrcNode(code)
		return if (vSrcNd != null) SrcFeatureCachedObjects.getDom(vSrcNd, false) else null
	}

	/**
	 * Returns null if no handler was registered for the code. On first use the handler is
	 * initialized with the conf's node, and it throws if that node is not found.
	 */
	fun <C : IWspCfgHandler> confAsHandler(code: String): C? {
		val vHandler = confsHandlers?.get(code)
		if (vHandler != null) {
			if (!vHandler.isInitialized) {
				val node = confAsSrcNode(code)
				vHandler.initialize(node!!)
			}
			@Suppress("UNCHECKED_CAST") return vHandler as? C
		}

		return null
	}

	/** Déclare une conf. du service, lors du chargement. */
	fun registerConfigItem(code: String, refUri: String /* ex srcuri="policies/templatescfg.html" */, handler: IWspCfgHandler?) {
		if (confs == null) confs = HashMap()
		confs!![code] = refUri
		if (handler != null) {
			if (confsHandlers == null) confsHandlers = HashMap()
			confsHandlers!![code] = handler
		}
	}

	override fun newDialog(): ISvcDialog? = null

	fun addConfUpdatesListener(listener: IWspConfChangeListener?, ifAbsent: Boolean) {
		if (updateListeners == null) updateListeners = SecuredBag()
		// With ifAbsent, a listener already present is not added a second time.
		if (ifAbsent) updateListeners!!.addOnce(listener)
		else updateListeners!!.add(listener)
	}

	fun removeConfUpdatesListener(listener: IWspConfChangeListener?) {
		updateListeners?.remove(listener)
	}

	fun dispatchConfUpdates(pConfCode: String) {
		val vListenersGelee = updateListeners?.asFrozenList()
		if (vListenersGelee != null && !vListenersGelee.isEmpty()) {
			for (vListener in vListenersGelee) {
				vListener.onConfChanged(pConfCode)
			}
		}
	}

	/** Called when a conf. item of this workspace is updated: re-initializes its handler and notifies the listeners. */
	override fun onUriChanged(pEvent: IUriChange?) {
		// Only update events of this service's own workspace are handled. All other events are
		// ignored.
		if (pEvent?.wsp == workspace && pEvent.typeEvent == UriEventType.TYPE_EVENT_UPDT) {
			confs?.let { vConfs ->
				val vEventTypes = LinkedHashMap<String, String>()
				for (vConf in vConfs) if (vConf.value == pEvent.srcUri) vEventTypes[vConf.key] = vConf.value
				for (vConfEvt in vEventTypes) {
					confsHandlers?.get(vConfEvt.key)?.let { vHandler ->
						vHandler.initialize(confAsSrcNode(vConfEvt.key))
					}
					dispatchConfUpdates(vConfEvt.key)
				}
			}
		}
	}

	override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep>) {
		super.startSvc(pNextSteps)
		// Item updates are listened to only after the base start has run.
		workspace.addItemUpdatesListener(this, true)
	}

	override fun clone(): WspSvcBase {
		// A copy drops the master's node cache and listeners. It gets its own clone of every
		// handler, so each copy initializes handlers on its own conf nodes.
		val clone = super.clone() as WspCfgItem
		clone.confsNodes = null
		clone.updateListeners = null
		val handlers = clone.confsHandlers
		// In a copy confsHandlers is never null, though it may be empty.
		clone.confsHandlers = HashMap()
		if (handlers != null) for (vHandler in handlers) clone.confsHandlers!![vHandler.key] = vHandler.value.clone()
		return clone
	}

}
