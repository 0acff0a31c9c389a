/*
 * Checks URLs found in item content through the remote content service and reports each one as a
 * hint of the url family. Rules for each item type form a tree of IRWNode: RWElt matches elements
 * and descends, RWLink and RWAttLink check a URL in text or an attribute, and RWEltRef stands in
 * for a node named by id. addItemType stores refs in itemTypesMap, and buildNodes resolves them
 * against tempRefIdMap during master init or override. initAndLinkSvcs registers the provider only
 * when a remote content service exists, and buildAllHints then walks each item from the hints
 * scope.
 */
package eu.velvevo.wsp.wspsvc.remotewatcher

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.forEachAncestor
import eu.velvevo.commons.conode.forEachChild
import eu.velvevo.commons.conode.getAtt
import eu.velvevo.commons.conode.getFirstChildElt
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.log.TraceMgr
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler
import eu.velvevo.commons.util.collections.ArrayUtils
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.core.hint.AnchoredHint
import eu.velvevo.core.hint.IHint
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent
import eu.velvevo.core.service.remotecontent.resdesc.IResDesc
import eu.velvevo.core.service.remotecontent.resdesc.ResDesc
import eu.velvevo.core.service.remotecontent.resdesc.ResDescHandler
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.objecttype.IItemType
import eu.velvevo.wsp.service.hints.HintsScope
import eu.velvevo.wsp.service.hints.IHintsProvider
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

/**
 * This service finds the links declared for every item type and checks them through
 * the remote content service, producing hints of the "url" family.
 * The filters specify the acceptable urls (IResDesc entries) :
 *       - hasTag specifies a tag name (the tag must exists) and optionally a list of acceptable values for this tag
 *       - typeIn specifies a list of type prefixes (urls with another type are not accepted)
 *       - the or, and and not filters combine subfilters for more complicated situations.
 */
class WspSvcRemoteWatcher(pSvcCode: String) : WspSvcBase(pSvcCode), IHintsProvider {
	companion object {
		val sTrace = TraceMgr.register(WspSvcRemoteWatcher::class.java.getName())

		/**
		 * The service code
		 */
		const val SVCCODE_remoteWatcher = "remoteWatcher"

		/**
		 * Set as the family of every hint built here, and compared with the scope families in
		 * buildAllHints.
		 */
		const val FAMILY_url  = "url"
	}


	interface IRWNode {
		fun link(nodeMap: Map<String, IRWNode>): IRWNode

		/**
		 * offsetStack indexes the stack node expected at this depth; a negative value means the
		 * walk is already below the scope node.
		 */
		fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint)
	}

	/**
	 * All criteria that are set must hold; a null criterion imposes nothing, so an empty filter
	 * accepts every entry.
	 */
	open class RWFilter : IPredicate<IResDesc> {
		var hasTag: String? = null

		var tagValues: Array<String>? = null

		var typeIn: Array<String>? = null

		var or: PredicateUtils.PredicateOr<IResDesc>? = null

		var and: PredicateUtils.PredicateAnd<IResDesc>? = null

		var not: IPredicate<IResDesc>? = null

		/**
		 * @category IPredicate
		 */
		override fun match(pEntry: IResDesc): Boolean {
			hasTag?.let { vTag ->
				var vValues = pEntry.tags[vTag] ?: return false
				tagValues?.let { vExpected ->
					var vFound = false
					for (i in 0 until vValues.size) {
						if (ArrayUtils.indexOf(vExpected, vValues[i]) >= 0) {
							vFound = true
							break
						}
					}
					if (!vFound) {
						return false
					}
				}
			}
			// A prefix matches the whole type or a start followed by a non-letter: prefix "text"
			// accepts "text" and "text/html" but not "textual". An entry with a null type is
			// rejected.
			typeIn?.let { vRestr ->
				pEntry.type?.let { vType ->
					var vFound = false
					for (vPrefix in vRestr) {
						val vLen = vPrefix.length
						if (vLen == vType.length) {
							if (vPrefix == vType) {
								vFound = true
								break
							}
						} else if (vLen < vType.length) {
							// For "text/html" and prefix "text", vSep is vType[4], which is '/'.
							val vSep = vType[vLen]
							if (!Character.isAlphabetic(vSep.code) && vType.startsWith(vPrefix)) {
								vFound = true
								break
							}
						}
					}
					if (!vFound) {
						return false
					}
				} ?: return false
			}
			// The not subfilter rejects the entries it matches.
			not?.let {
				if (it.match(pEntry)) {
					return false
				}
			}
			or?.let {
				if (!it.match(pEntry)) {
					return false
				}
			}
			and?.let {
				if (!it.match(pEntry)) {
					return false
				}
			}
			return true
		}
	}

	/**
	 * An empty name matches any element; a non-null attRole also requires an equal role attribute.
	 */
	open class RWElt(var name: String, var attRole: String?) : ArrayList<IRWNode>(), IRWNode {
		override fun link(nodeMap: Map<String, IRWNode>): IRWNode {
			// Replaces each child with its link result in place, so refs become the nodes they
			// name.
			replaceAll { pNode -> pNode.link(nodeMap) }
			return this
		}

		override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint) {
			if (node.name == this.name || name.isEmpty()) {
				if (attRole != null) {
					if (node.getAtt("role")?.text != attRole) {
						return
					}
				}
				// While on the path from the root to the scope node, only the stack node at this
				// depth goes on, and its siblings are skipped.
				if (offsetStack < 0 || stack[offsetStack] === node ) {
					forEach { rwNode ->
						if( rwNode is RWElt ) {
							node.forEachChild { ch ->
								rwNode.buildHints(ch, stack, offsetStack - 1, svc, addHint)
							}
						} else if( rwNode is RWLink ) {
							// Links fire only at the scope node or below it, so ancestors above
							// the scope produce no hints.
							if( offsetStack <= 0 ) {
								rwNode.buildHints(node, stack, offsetStack, svc, addHint)
							}
						}
					}
				}
			}
		}
	}

	open class RWLink : RWFilter(), IRWNode {
		override fun link(nodeMap: Map<String, IRWNode>): IRWNode {
			return this
		}

		override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint) {
			checkUrl(node, node.text, svc, addHint)
		}

		fun checkUrl(node: ICoNode, url: String, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint) {
			// An empty URL or a missing remote content service yields no hint.
			if( url.isEmpty() ) return
			svc.svcRemoteContent?.let { rc ->
				val vResDesc = ResDesc(url)
				// A failed fetch is only logged; the status left in vResDesc still decides the
				// hint below.
				try {
					rc.fillResDesc(url, JsonSerializerToHandler(ResDescHandler(vResDesc)))
				} catch (e: Exception) {
					LogMgr.publishException(e, "Fetch resDesc failed: $url")
				} finally {
					if (sTrace.isEnabled) {
						sTrace.publishDebug("Check URL '$url'${if(vResDesc.permaUrl == null || url == vResDesc.permaUrl) "" else " ($vResDesc.permaUrl)" } : ${vResDesc.status}")
					}
				}
				// Any status other than 200 or 204 gives "unreachable"; a reachable resource gives
				// "incompatible" or "valid" depending on this filter.
				if (vResDesc.status != 200 && vResDesc.status != 204) {
					addHint(AnchoredHint(node, "unreachable", FAMILY_url))
				} else {
					if( !match(vResDesc) ) {
						addHint(AnchoredHint(node, "incompatible", FAMILY_url))
					} else {
						addHint(AnchoredHint(node, "valid", FAMILY_url))
					}
				}
			}
		}
	}

	class RWAttLink(var name: String) : RWLink() {
		override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint) {
			// If the element lacks the attribute, no hint is produced.
			node.getAtt(name)?.let{ checkUrl(node, it.text, svc, addHint) }
		}
	}

	class RWEltRef(var ref: String) : IRWNode {
		override fun link(nodeMap: Map<String, IRWNode>): IRWNode {
			// An unknown ref id aborts linking with an exception.
			return nodeMap[ref] ?: throw Exception("Remote watchers : refId '$ref' not found")
		}

		/**
		 * Refs are meant to be replaced by link before any walk, so an unlinked ref contributes
		 * nothing.
		 */
		override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (IHint) -> IHint) {
			// have already been linked
		}
	}


	/**
	 * Set in initAndLinkSvcs; while null, checkUrl does nothing.
	 */
	var svcRemoteContent: ISvcRemoteContent? = null

	/**
	 * Maps item type codes to their root rule node, which becomes the resolved node once
	 * buildNodes has run.
	 */
	val itemTypesMap: MutableMap<String, IRWNode> = HashMap()
	/**
	 * Maps ref ids to nodes; buildNodes consumes it and then empties it.
	 */
	val tempRefIdMap: MutableMap<String, IRWNode> = HashMap()

	/**
	 * @category Option pattern
	 */
	override fun initServiceInMaster(pAnchor: String, pWspMaster: IHWorkspace.IWorkspaceInternal) {
		super.initServiceInMaster(pAnchor, pWspMaster)
		buildNodes()
	}

	/**
	 * @category Option pattern
	 */
	override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal ): IWspService.IWspServiceInternal {
		// Add any created rules into the RWService contained in the master performer
		if( svcInMaster is WspSvcRemoteWatcher ) {
			// Resolves this option's rules first, then copies them into the master; same type
			// codes overwrite the master's entries.
			buildNodes()
			svcInMaster.itemTypesMap.putAll(itemTypesMap)
		} else {
			LogMgr.publishException("Incompatible svc $svcCode wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.")
		}
		return svcInMaster
	}

	private fun buildNodes() {
		// Root refs are resolved first, then every ref target is linked so nested refs are
		// replaced too; those results can be dropped because RWElt links in place.
		itemTypesMap.replaceAll { _: String, pNode -> pNode.link(tempRefIdMap) }
		tempRefIdMap.values.forEach { it.link(tempRefIdMap) }
		tempRefIdMap.clear()
	}

	/**
	 * @category interface <IWspService>
	 */
	override fun initAndLinkSvcs() {
		svcRemoteContent = universe.getService("remoteContent") as ISvcRemoteContent?
		// Without any remote content service, no hints provider is registered
		if( svcRemoteContent != null ) {
			// Registers this service on the "hints:providers" list under its service code.
			fWsp.extPoints.addToList("hints:providers", svcCode, 1, this, 0.0f, false)
		}
	}

	/**
	 * @category interface <IWspService>
	 * @return [ISvcDialog]?
	 */
	override fun newDialog(): ISvcDialog? {
		// This service has no dialog
		return null
	}

	/**
	 * @category interface <IHintProvider>
	 * @param wsp IHWorkspace
	 * @param item ISrcNode
	 * @param scope HintsScope
	 * @param addHint callback receiving each built hint
	 */
	override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint) {
		// either no family or family for url
		val families = scope.families
		// A null family set means every family is wanted.
		if( families == null || families.contains(FAMILY_url) ) {
			(item.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE) as IItemType?)?.let { vItemType ->
				itemTypesMap[vItemType.codeType]?.let { vRWNode ->
					val vStack: List<ICoNode> = if (scope.from.type == ICoNode.ECoNodeType.document) {
						emptyList()
					} else {
						val list = ArrayList<ICoNode>()
						list.add(scope.from)
						scope.from.forEachAncestor { if (it.type != ICoNode.ECoNodeType.document) list.add(it) }
						list
					}
					val vNode = if (scope.from.type == ICoNode.ECoNodeType.document) {
						// A document scope starts at the first element with an empty stack and
						// offset -1, so the whole tree is checked.
						scope.from.firstChildElt!!
					} else {
						vStack.last()
					}
					vRWNode.buildHints(vNode, vStack, vStack.size - 1, this, addHint)
				}
			}
		}
	}

	fun addItemType(itemTypeCode: String, pRefId: String) {
		// The id must be present in tempRefIdMap by the next buildNodes, or linking throws.
		itemTypesMap[itemTypeCode] = RWEltRef(pRefId)
	}
}
