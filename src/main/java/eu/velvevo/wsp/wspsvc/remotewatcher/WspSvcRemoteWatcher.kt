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
 * Service SCENARI qui vérifie les URLs référencées dans les items et produit des hints de la famille 'url'
 * (états 'valid', 'incompatible' ou 'unreachable').
 *
 * Chaque type d'item est associé à un arbre de définitions (IRWNode) :
 * * RWElt : sélection d'un élément par son nom (et, facultativement, par la valeur de son attribut 'role')
 * * RWEltRef : référence vers une définition par son identifiant
 * * RWLink : l'élément courant est une URL vérifiée
 * * RWAttLink : la valeur de l'attribut nommé est une URL vérifiée
 *
 * Les filtres (RWFilter) s'appliquent à la description de la ressource distante :
 * * "hasTag" / "tagValues" : le tag doit être présent et, le cas échéant, avoir l'une des valeurs indiquées
 * * "type" : le type doit correspondre à l'un des préfixes spécifiés
 * * "alias" : l'URL doit correspondre à l'un des aliases déclarés dans le service RemoteContent
 * * "or", "and", "not" : combinaison avec d'autres filtres
 */
class WspSvcRemoteWatcher(pSvcCode: String) : WspSvcBase(pSvcCode), IHintsProvider {

  companion object {
    /**
     * @pdTitle Dédié au service WspSvcRemoteWatcher
     */
    val sTrace = TraceMgr.register(WspSvcRemoteWatcher::class.java.name)

    /**
     * @pdTitle Code du service
     * @pdUrlAnchor WspSvcRemoteWatcher.SVCCODE_remoteWatcher
     */
    const val SVCCODE_remoteWatcher: String = "remoteWatcher"

    /** @pdTitle Famille des hints de type 'url' */
    const val FAMILY_url = "url"
  }

  var svcRemoteContent: ISvcRemoteContent? = null

  /** Une map de type item vers la racine de l'arbre des définitions pour ce type */
  val itemTypesMap: MutableMap<String, IRWNode> = HashMap()

  /** Une map de définitions réutilisables identifiées par un id */
  val tempRefIdMap: MutableMap<String, IRWNode> = HashMap()

  override fun initServiceInMaster(pAnchor: String, pWspMaster: IHWorkspace.IWorkspaceInternal?) {
    super.initServiceInMaster(pAnchor, pWspMaster)
    svcRemoteContent = this.getUniverse().getService("remoteContent") as ISvcRemoteContent?
    buildNodes()
  }

  /**
   * Chaque itemType est identifié par un code et est associé à une instance de IRWNode (la racine de l'arbre de recherche).
   * Les références (RWEltRef) sont résolues vers les définitions de tempRefIdMap, qui est ensuite vidée.
   */
  private fun buildNodes() {
    // Root entries are RWEltRef placeholders from addItemType, replaced here by the definition
    // they name. Line 86 then resolves references nested inside the definitions. A missing id
    // throws.
    itemTypesMap.replaceAll { _, pNode -> pNode.link(tempRefIdMap) }
    tempRefIdMap.values.forEach {
      it.link(tempRefIdMap)
    }
    // Definitions are only needed while linking; once resolved they are reachable from
    // itemTypesMap.
    tempRefIdMap.clear()
  }

  override fun overrideServiceInMaster(svcInMaster: IWspService.IWspServiceInternal): IWspService.IWspServiceInternal {
    if (svcInMaster is WspSvcRemoteWatcher) {
      buildNodes()
      // Entries from this service replace the master's entries for the same item type codes.
      svcInMaster.itemTypesMap.putAll(itemTypesMap)
    } else {
      LogMgr.publishException("Incompatible svc $svcCode wspType:${svcInMaster::class.qualifiedName} wspOption:${this::class.qualifiedName}.")
    }
    return svcInMaster
  }

  override fun initAndLinkSvcs() {
    if (svcRemoteContent != null) {
      // Registers as a hints provider only when the remoteContent service exists.
      fWsp.extPoints.addToList("hints:providers", svcCode, 1, this, 0.0f, false)
    }
  }

  override fun newDialog(): ISvcDialog? = null

  /**
   * Les hints sont calculés à la volée pour le scope demandé.
   * La pile des ancêtres du noeud de départ du scope limite le parcours au sous-arbre concerné :
   * on descend depuis la racine en suivant cette pile, et les liens ne sont vérifiés qu'une fois la pile épuisée.
   */
  override fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (hint: IHint) -> IHint?) {
    val families = scope.families
    // A null family set means every family is requested.
    if (families == null || FAMILY_url in families) {
      val aspect = item.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE) as IItemType?
      if (aspect != null) {
        val rwNode = itemTypesMap[aspect.codeType]
        if (rwNode != null) {
          // The stack runs from scope.from at index 0 up to the root element at the last index;
          // document nodes are left out. For example, scope.from C under B under root A gives [C,
          // B, A], and the walk starts at offset 2, which is A. A document scope gives an empty
          // stack and offset -1, so every link is checked.
          val stack: List<ICoNode> = if (scope.from.type == ICoNode.ECoNodeType.document) emptyList()
          else ArrayList<ICoNode>().apply {
            add(scope.from)
            scope.from.forEachAncestor {
              if (it.type != ICoNode.ECoNodeType.document) {
                add(it)
              }
            }
          }
          // The root definition is matched against the document's first child element; the `!!`
          // throws if the document has no element.
          val firstChildElt = if (scope.from.type == ICoNode.ECoNodeType.document) scope.from.getFirstChildElt()!! else stack.last()
          rwNode.buildHints(firstChildElt, stack, stack.size - 1, this, addHint)
        }
      }
    }
  }

  fun addItemType(itemTypeCode: String, pRefId: String) {
    itemTypesMap[itemTypeCode] = RWEltRef(pRefId)
  }

  interface IRWNode {
    /** Parcourt cet arbre et résoud les liens (ex: RWEltRef) vers un autre noeud. */
    fun link(nodeMap: Map<String, IRWNode>): IRWNode

    fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?)
  }

  /**
   * Référence vers un autre noeud par son ident
   */
  class RWEltRef(var ref: String) : IRWNode {
    override fun link(nodeMap: Map<String, IRWNode>): IRWNode {
      return nodeMap[ref] ?: throw Exception("Remote watchers : refId '$ref' not found")
    }

    /**
     * References are expected to have been replaced by link(), so this produces nothing.
     */
    override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?) {
    }

  }

  open class RWElt(var name: String, var attRole: String?) : ArrayList<IRWNode>(), IRWNode {
    override fun link(nodeMap: Map<String, IRWNode>): IRWNode {
      super.replaceAll { pNode -> pNode.link(nodeMap) }
      return this
    }

    override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?) {
      // An empty name matches any element.
      if (node.name != name && name.isNotEmpty()) return // Si un nom est précisé, il faut qu'il soit respecté.
      if (attRole != null) {
        val att = node.getAtt("role")
        // A missing role attribute counts as a mismatch.
        if (att?.text != attRole) return // La valeur de l'attribut rôle est précisé, il faut qu'il soit conforme.
      }
      // A negative offset means this node lies below the scope start, so its whole subtree is
      // walked. Otherwise the node must be the very stack entry for this depth (identity, not
      // equality). RWLink children fire once the walk has reached the scope's starting node
      // (offset 0) or passed it, so ancestors outside the scope yield no hints.
      if (offsetStack < 0 || stack[offsetStack] === node) {
        forEach {
          // Children that are neither RWElt nor RWLink, such as an unresolved RWEltRef, are
          // ignored.
          if (it is RWElt) {
            node.forEachChild { ch -> it.buildHints(ch, stack, offsetStack - 1, svc, addHint) }
          } else if (it is RWLink && offsetStack <= 0) {
            it.buildHints(node, stack, offsetStack, svc, addHint)
          }
        }
      }
    }
  }

  class RWAttLink(var name: String, svc: WspSvcRemoteWatcher) : RWLink(svc) {

    override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?) {
      val att = node.getAtt(name)
      if (att != null) {
        checkUrl(node, att.text, svc, addHint)
      }
    }
  }

  open class RWLink(svc: WspSvcRemoteWatcher) : RWFilter(svc), IRWNode {
    override fun link(nodeMap: Map<String, IRWNode>): IRWNode = this

    override fun buildHints(node: ICoNode, stack: List<ICoNode>, offsetStack: Int, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?) {
      checkUrl(node, node.text, svc, addHint)
    }

    fun checkUrl(node: ICoNode, url: String, svc: WspSvcRemoteWatcher, addHint: (hint: IHint) -> IHint?) {
      // An empty URL produces no hint at all.
      if (url.isEmpty()) return
      val svcRemoteContent = svc.svcRemoteContent
      if (svcRemoteContent == null) return

      val resDesc = ResDesc(url)
      // If the fetch fails, the error is logged and the hint is still built from whatever resDesc
      // holds at that point.
      try {
        svcRemoteContent.fillResDesc(url, JsonSerializerToHandler(ResDescHandler(resDesc)))
      } catch (ex: Exception) {
        LogMgr.publishException(ex, "Fetch resDesc failed: $url")
      } finally {
        if (sTrace.isEnabled) sTrace.publishDebug("Check URL '$url'" + ((resDesc.permaUrl?.takeIf { url != it }?.let { " ($it)" } ?: "") + " : " + resDesc.status))
      }
      // Only 200 and 204 count as reachable; the filter is tested only for reachable resources.
      val hint = if (resDesc.status != 200 && resDesc.status != 204) {
        addHint(AnchoredHint(node, "unreachable", FAMILY_url))
      } else if (!match(resDesc)) {
        addHint(AnchoredHint(node, "incompatible", FAMILY_url))
      } else {
        addHint(AnchoredHint(node, "valid", FAMILY_url))
      }
    }
  }

  open class RWFilter(val svc: WspSvcRemoteWatcher) : IPredicate<IResDesc> {
    var hasTag: String? = null
    var tagValues: Array<out String>? = null
    var typeIn: Array<out String>? = null
    var aliasIn: Array<out String>? = null

    var or: PredicateUtils.PredicateOr<IResDesc>? = null
    var and: PredicateUtils.PredicateAnd<IResDesc>? = null
    var not: IPredicate<IResDesc>? = null


    override fun match(pEntry: IResDesc): Boolean {
      var ok = true
      if (hasTag != null) {
        val vValues = pEntry.tags[hasTag]
        // A missing tag fails the filter even when no tagValues are set.
        if (vValues == null) return false
        val tagValues = this.tagValues
        if (tagValues != null) {
          // On vérifie qu'au moins une des valeurs autorisée correspond à l'une des valeurs indiquées par le contenu distant
          var valueFound = false
          for (value in vValues) {
            if (ArrayUtils.indexOf(tagValues, value) >= 0) {
              valueFound = true
              break
            }
          }
          if (!valueFound) return false
        }
      }
      val typeIn = this.typeIn
      if (typeIn != null) {
        val vType = pEntry.type
        if (vType == null) return false // On veut tester un type
        ok = false
        types@ for (vPrefix in typeIn) {
          val vLen = vPrefix.length
          // An exact match is accepted, as is a prefix followed by a non-alphabetic character:
          // "image" matches "image/png" but not "imagex".
          if (vLen == vType.length) {
            if (vPrefix == vType) {
              ok = true
              break@types // Le type attendu est le type testé
            }
          } else if (vLen < vType.length) {
            val vSep = vType[vLen]
            if (!Character.isAlphabetic(vSep.code) && vType.startsWith(vPrefix)) {
              ok = true
              break@types // Le type attendu est le préfix suivi d'un caractère non alphabétique
            }
          }
        }
        if (!ok) return false
      }
      val aliasIn = this.aliasIn
      if (aliasIn != null) {
        val vRemoteContent = svc.svcRemoteContent
        val alias: String? = vRemoteContent?.getAliasForUrl(pEntry.url)
        // Without the remoteContent service, or when the URL has no alias, the filter fails.
        if (alias == null || alias !in aliasIn) return false
      }
      // Each unset combinator is skipped; every combinator that is set must agree.
      if (not?.match(pEntry) == true) return false

      if (or?.match(pEntry) == false) return false

      if (and?.match(pEntry) == false) return false

      return true
    }
  }
}
