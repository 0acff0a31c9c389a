package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.item.IUriChange
import com.velvevo.m.bdp.item.IUriChangeListener
import com.velvevo.m.bdp.item.UriEventType
import com.velvevo.m.bdp.item.fs.XItemCache
import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.fw.log.LogMgr
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.lang.MutableInt
import eu.velvevo.fw.util.collections.SecuredBag
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.item.IItemDef
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.repos.hooks.IChangeItemCache
import eu.velvevo.wsp.service.wspworking.SvcWspWorking
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

import java.util.concurrent.ConcurrentHashMap

import org.w3c.dom.Document
import org.w3c.dom.Node

open class WspSvcCounter(pSvcCode: String) :
    WspSvcBase(pSvcCode), IChangeItemCache, IUriChangeListener {

    var svcWspWorkingCode: String? = null
    var svcWspWorking: SvcWspWorking? = null
    var counterConfigs = SecuredBag<ICounterConfig>()
    lateinit var chains: ConcurrentHashMap<CounterChain, CounterChain>
    private var tasks: TasksQueue<String>? = null

    override fun cloneFromWspMaster(pWsp: IHWorkspace.IWorkspaceInternal?): IWspService.IWspServiceInternal? {
        // Each workspace clone gets its own empty chain map instead of sharing the master's.
        return (super.cloneFromWspMaster(pWsp) as WspSvcCounter) .also {
            it.chains = ConcurrentHashMap()
        }
    }

    override fun initAndLinkSvcs() {
        svcWspWorkingCode?.let {
            svcWspWorking = universe.getService(it) as SvcWspWorking?
        }
        (workspace as IHWorkspace.IWorkspaceInternal).registerHook(IChangeItemCache::class.java, this)
        workspace.addItemUpdatesListener(this, false)
    }

    override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep>) {
        // Updates go through a queue processed on its own; any error is logged so a failure does
        // not end the processing.
        tasks = TasksQueue(universe) { srcUris->
            try {
                computeUpdates(srcUris)
            } catch (e:Throwable) {
                LogMgr.publishException(e)
            }
        }
    }

    protected fun computeUpdates(updates:List<String>) {
        val srcToNotif = HashSet<String>()
        val wspRoot = fWsp.findNodeByUri("")
        for(srcRef in updates) {
            val src = SrcFeatureIds.findNodeByRefUri(wspRoot,srcRef)
            val srcRef = if (src != null) SrcFeatureIds.getRefUri(src) else srcRef
            val item = (src as ISrcNode?)?.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE) as IItemDef?
            val doc = SrcFeatureCachedObjects.getCachedDom(src as ISrcContent?, false)?.cache as Document?
            if(doc!=null) { // Recompute the chains starting in this item
                for (config in counterConfigs.asFrozenList()) {
                    // The item definition is asserted non-null here, so a source with a cached DOM
                    // but no ITEMDEF aspect throws and stops this whole batch.
                    if (config.couldContainStartChain(item!!)) {
                        config.findAllChains(doc) { chainId, startElt ->
                            val newChain = CounterChain(srcRef, src.srcUri, chainId, config)
                            val existChain = chains.get(newChain)
                            if (existChain != null) {
                                try {
                                    updateChain(existChain, srcRef, startElt, wspRoot, srcToNotif)
                                } catch (e: Exception) { // Recreate it
                                    LogMgr.publishException(e)
                                    createChain(newChain, startElt, wspRoot, srcToNotif)
                                }
                            } else {
                                createChain(newChain, startElt, wspRoot, srcToNotif)
                            }
                        }
                    }
                }
            } else { // Remove the chains starting in this item
                // A source with no cached DOM no longer holds starting chains, so they are dropped
                // and the items after them get notified.
                val iter = chains.keys.iterator()
                while(iter.hasNext()) {
                    val chain = iter.next()
                    if(chain.srcRef == srcRef) {
                        iter.remove()
                        addNextSrcRefs(chain, srcToNotif)
                    }
                }
            }
            // Chains that start elsewhere but pass through this source are refreshed too; a null
            // document is passed on when the source was removed.
            for(chain in chains.keys) { // Update chains using this sub src
                if(srcRef!=chain.srcRef && chain.srcInvolved.containsKey(srcRef)){
                    try {
                        updateChain(chain, srcRef, doc?.documentElement, wspRoot, srcToNotif)
                    } catch (e: Exception) {  // Recreate it
                        LogMgr.publishException(e)
                        val srcRoot = SrcFeatureIds.findNodeByRefUri(wspRoot, chain.srcRef)
                        val docRoot = SrcFeatureCachedObjects.getCachedDom(srcRoot as ISrcContent?, false)?.cache as Document?
                        if (docRoot != null) {
                            val newChain = CounterChain(chain.srcRef, chain.srcUri, chain.chainId, chain.conf)
                            createChain(newChain, docRoot, wspRoot, srcToNotif)
                        }else {
                            chains.remove(chain)
                        }
                    }
                }
            }
        }
        // Notifications are collected as a set and sent once per source after the whole batch, not
        // once per chain.
        if(!srcToNotif.isEmpty()) {
            notifyUpdates(srcToNotif)
        }
        if(checkIntegrity){
            println(chains2JsonForDebug(chains, JsonSerial()).out)
        }
    }

    fun notifyUpdates(forItems:Set<String>) {
        // Without a working service nothing is sent; sources with no connected clients get no
        // message.
        svcWspWorking?.also { svc ->
            for(srcUri in forItems){
                val clients = svc.getWspClients(fWsp.hGetCodeWorkspace(), srcUri)
                if(clients.isNotEmpty()){
                    val msg = StringBuilder()
                    JsonSerial(msg).apply {
                        obj {
                            svc.wsExecFrame.initMsg(this@apply, svcCode)
                            val src = fWsp.findNodeByUri(srcUri)
                            val srcRef = SrcFeatureIds.getRefUri(src as ISrcNode)
                            k("srcRef").str(srcRef)
                            k("chains")
                            countersForSrc(srcRef, this)
                        }
                    }
                    for(client in clients) client.sendMsg(msg)
                }
            }
        }
    }

    fun countersForSrc(srcRef:String, o: IJsonSerial){
        o.obj {
            for(chain in chains.keys){
                chain.srcInvolved.get(srcRef)?.also { item ->
                    k(chain.chainId).obj {
                        // Duplicates mean the item is reached from more than one parent; the error
                        // lists the first parent followed by the one behind each duplicate.
                        if(!item.duplicates.isNullOrEmpty()){
                            k("multiAncestorsError").arr {
                                val parentChain = item.getParentOrStartChain(chain)
                                str(parentChain.srcUri)
                                item.duplicates?.also { dups ->
                                    for (dup in dups) {
                                        val parentChain = dup.getParentOrStartChain(chain)
                                        str(parentChain.srcUri)
                                    }
                                }
                            }
                        }
                        // Only entries at depth 0 belong to this item: entries between a nested
                        // item and its end node are counted for that sub item, so the depth goes
                        // up and down to skip them.
                        k("ids").obj {
                            var node = item.next
                            var depth = 0
                            while(node!=null && depth>=0){
                                when(node){
                                    is ICounterItem -> {
                                        ++depth
                                    }
                                    is ICounterItemEnd -> {
                                        --depth
                                    }
                                    is ICounterEntry -> {
                                        if(depth==0){
                                            k(node.entryId).num(node.number)
                                        }
                                    }
                                    else -> {}
                                }
                                node = node.next
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the chain before walking it, then follows findNextNode from start: an entry gets
     * the next number, a reference descends into the referenced item's DOM, and no match pops back
     * to the referencing item; the loop ends when nothing is found and the stack is empty.
     */
    protected fun createChain(chain:CounterChain, start: Node, wspRoot: IWspSrc?, srcToNotif:HashSet<String>) {
        chains[chain] = chain
        var currNode : ICounterNode = chain
        var currItem : ICounterItem = chain
        var currFromElt = start
        var currNumber = 0
        val buildStack = ArrayList<BuildStackChain>()
        var hasNums = false
        while(true) {
            var nextSrcRefFound: String? = null
            var entryFound: String? = null
            chain.conf.findNextNode(
                chain.chainId, currFromElt,
                { nextSrcRef, fromElt ->
                    nextSrcRefFound = nextSrcRef
                    currFromElt = fromElt
                },
                { entryId, fromElt ->
                    entryFound = entryId
                    currFromElt = fromElt
                })
            val nextSrcRef = nextSrcRefFound
            val entryId = entryFound
            if (nextSrcRef != null) {
                val nextSrc = SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef)
                val nextRefUri = if (nextSrc != null) SrcFeatureIds.getRefUri(nextSrc) else nextSrcRef
                val nextItem = CounterItem(nextRefUri, nextSrc?.srcUri ?: nextSrcRef)
                // putIfAbsent makes an item enter the chain only once; a second reference to the
                // same item becomes a CounterItemDup pointing at the first and is not walked
                // again, which also stops reference cycles.
                val firstAdded = chain.srcInvolved.putIfAbsent(nextRefUri, nextItem)
                if (firstAdded==null) {
                    currNode.next = nextItem
                    currNode = nextItem
                    val doc = SrcFeatureCachedObjects.getCachedDom(nextSrc as ISrcContent?, false)?.cache as Document?
                    // With no cached DOM the sub item gets an item node and an end node but no
                    // entries of its own, and the walk goes on in the parent.
                    if (doc != null) {
                        buildStack.add(BuildStackChain(currItem, currFromElt, hasNums))
                        currItem = nextItem
                        currFromElt = doc.documentElement
                    } else {
                        currNode.next = CounterItemEnd(nextItem)
                        currNode = currNode.next!!
                    }
                } else {
                    val dup = CounterItemDup(firstAdded)
                    // The item first reached by this path gets notified so its clients can report
                    // the multiple-ancestor error.
                    srcToNotif.add(dup.first.srcUri)
                    currNode.next = dup
                    currNode = currNode.next!!
                }
            } else if (entryId != null) {
                // Numbers are counted across the whole chain, including sub items: with entries a,
                // b in the start item and c in a sub item in between, the result is a=1, c=2, b=3.
                currNode.next = CounterEntry(entryId, ++currNumber)
                currNode = currNode.next!!
                hasNums = true
            } else {
                if(buildStack.isEmpty()) {
                    break
                }
                // The end node lets readers of the chain know where this item's entries stop and
                // the parent's continue.
                currNode.next = CounterItemEnd(currItem)
                currNode = currNode.next!!
                if(hasNums){
                    srcToNotif.add(currItem.srcUri)
                }
                val chainUp = buildStack.removeLast()
                currItem = chainUp.counterItem
                currFromElt = chainUp.fromElt
                hasNums = chainUp.numChanged
            }
        }
        if(hasNums){
            srcToNotif.add(chain.srcUri)
        }
        if(checkIntegrity){
            checkChainIntegrity(chain)
        }
    }

    override fun stopSvc(pNextSteps: List<IService.ISvcCycleChainedStep>?) {
        // The queue is dropped after stopping, so events arriving later are ignored by the
        // null-safe calls.
        tasks?.also {
            it.stop()
            tasks = null
        }
    }

    override fun newDialog(): ISvcDialog? =
        WspSvcCounterDialog(this)

    override fun onUriChanged(pEvent: IUriChange) {
        // Only updates and removals matter; nothing is queued when the ref is already pending, and
        // it is queued once if any chain involves it.
        if(pEvent.typeEvent==UriEventType.TYPE_EVENT_UPDT || pEvent.typeEvent==UriEventType.TYPE_EVENT_RM){
            // The source id is preferred so that chains keyed by ref URI match; the URI is the
            // fallback.
            val srcRef = pEvent.srcId?:pEvent.srcUri
            if(tasks?.contains(srcRef) == false) {
                for (c in chains.keys) {
                    if (c.srcInvolved.containsKey(srcRef)) {
                        tasks?.add(srcRef)
                        return
                    }
                }
            }
        }
    }

    override fun onBeforeChangeItemCache(
        pItemCache: XItemCache?,
        pNewValues: IItem?
    ) {
        pNewValues ?: return
        for(conf in counterConfigs.asFrozenList()){
            // A changed item that could start a chain is queued by its URI; computeUpdates
            // resolves it through findNodeByRefUri.
            if(conf.couldContainStartChain(pNewValues as IItemDef)){
                tasks?.add(pNewValues.srcUri)
            }
        }
    }

    override fun onBeforeRemoveItemCache(
        pItemCache: XItemCache?,
        pFailedValues: IItem?
    ) {
    }
}

var checkIntegrity: Boolean = false

fun checkChainIntegrity(chain: CounterChain) {
  val items = mutableMapOf<String, Any>()
  items[chain.srcRef] = chain
  var curr = chain.next
  val stack = mutableListOf<Any>()
  val dups = mutableListOf<ICounterItemDup>()
  val dupsCounts = mutableMapOf<Any, Int>()
  var number = 0
  while (curr != null) {
    when (curr) {
      is ICounterEntry -> {
        // Entries must be numbered 1, 2, 3, … in chain order across all nesting levels.
        if (curr.number != ++number) throw Exception("Wrong number")
      }

      is ICounterItem -> {
        if (items.put(curr.srcRef, curr) != null) throw Exception("Item referenced twice")
        if (chain.srcInvolved[curr.srcRef] !== curr) throw Exception("CounterChain.srcInvolved entry differs from item in chain")
        stack.add(curr)
        // Records how many dups each start item claims, so the dups found in the chain can be
        // checked against these counts.
        if (curr.duplicates?.isNotEmpty() == true) dupsCounts[curr] = curr.duplicates?.size!!
      }

      is ICounterItemEnd -> {
        // Start items and end markers must nest like brackets.
        if (stack.removeLast() !== curr.start) throw Exception("Error in CounterItem+CounterItemEnd stack")
      }

      is ICounterItemDup -> {
        dups.add(curr)
      }
    }
    curr = curr.next
  }
  if (stack.isNotEmpty()) throw Exception("CounterItemEnd missing")
  for (dup in dups) {
    if (dup.first !== items[dup.first.srcRef]) throw Exception("CounterItemDup do not point the chained start item")
    val it = dupsCounts[dup.first]
    if (it != null) dupsCounts[dup.first] = it - 1
    else throw Exception("CounterItemDup not found in start")
  }
  for ((item, count) in dupsCounts) {
    // A count that is not zero means the item's duplicates list and the dups actually in the chain
    // disagree.
    if (count != 0) throw Exception("Too many CounterItemDup referenced in item ${(item as ICounterItem).srcRef}")
  }
}

fun chains2JsonForDebug(chains: MutableMap<CounterChain, CounterChain>, o: JsonSerial): JsonSerial {
  o.obj {
    chains.keys.forEach {
      it.chains2JsonForDebug(this)
    }
  }
  return o
}

fun addNextSrcRefs(node: ICounterNode, to: MutableCollection<String>) {
  var n = node.next
  while (n != null) {
    if (n is ICounterItem) to.add(n.srcUri)
    n = n.next
  }
}

/**
 * Renumérote les entrées en partant de from
 *
 * @param chain La chaine qui est impactée par le renumérotage.
 * @param from Le noeud à partir duquelle la renumérotation est opéré
 * @param num Le num de départ (num du from)
 * @param otherDups reçoit les dups rencontrés pendant le parcours.
 * @param srcToNotif Liste de src impactés par la renumérotation.
 */
fun recountFrom(chain: CounterChain, from: ICounterNode, num: Int, otherDups: ArrayList<OtherDup>, srcToNotif: MutableSet<String>) {
  var num = num
  var prev: ICounterNode = from
  var n = from.next
  var numChanged = false
  val stackNumChanged = ArrayList<Boolean>()
  while (n != null) {
    val node = n
    when (node) {
      is ICounterEntry -> {
        if (numChanged) {
          node.number = ++num
        } else {
          if (node.number != ++num) {
            // From the first mismatch onward, every later entry in the same scope is renumbered
            // without further comparison.
            numChanged = true;
            node.number = num
          }
        }
      }

      is ICounterItem -> {
        // Change tracking is per item. The enclosing scope's flag is saved here and restored at
        // the matching end marker.
        stackNumChanged.add(numChanged)
        numChanged = false
      }

      is ICounterItemEnd -> {
        if (numChanged) {
          srcToNotif.add(node.start.srcUri)
        }
        // An unbalanced end marker, with nothing saved, resets the flag to false instead of
        // failing.
        numChanged = if (stackNumChanged.isNotEmpty()) stackNumChanged.removeLast() else false
      }

      is ICounterItemDup -> otherDups.add(OtherDup(node, prev, num))
      else -> throw NoWhenBranchMatchedException()
    }
    prev = node
    n = node.next
  }
  if (numChanged) {
    // Entries changed outside any nested item belong to the chain itself.
    srcToNotif.add(chain.srcUri)
  }
}

/**
 * Construit ou reconstruit la chaine de compteur liée à l'item srcRef.
 *
 * @param chain La chaine dont on reconstruit la section associée à srcRef.
 * @param srcRef le noeud de la chaine à partir duquel on reconstruit
 * @param from L'élément DOM à partir duquel la reconstruction commence
 * @param wspRoot La racine du wsp
 * @param srcToNotif Les src à notifier.
 */
fun updateChain(chain: CounterChain, srcRef: String, from: Node?, wspRoot: ISrcNode, srcToNotif: MutableSet<String>) {
  var currNumber = 0
  var n: ICounterNode?
  val otherDups = ArrayList<OtherDup>()
  // Cherche la correspondance du srcRef dans la chaine. prev fournira l'insertion point.
  var prev: ICounterNode = chain
  n = chain
  while (n != null) {
    when (n) {
      is ICounterEntry -> currNumber = n.number
      is ICounterItem -> if (n.srcRef == srcRef) break
      is ICounterItemDup -> otherDups.add(OtherDup(n, prev, currNumber))  // des dups à retraiter qui précèdent le noeud
      else -> {}
    }
    prev = n
    n = n.next
  }
  if (n == null) {
    LogMgr.publishException("CounterChain.srcInvolved has srcRef not found in the chain.")
    return
  }
  var nodeItem = n as ICounterItem

  // recherche du ICounterItemEnd correspondant
  var endItem: ICounterItemEnd? = null
  var nextNode = nodeItem.next
  val oldItems = hashMapOf<String, ICounterItem>()
  // Hook qui va recevoir l'ancien contenu de la sous-chaine (simplifiée, sans les références)
  val oldContentRoot = CounterEntry("", 0)
  var currOldContent: ICounterEntry? = oldContentRoot
  var depth = 0
  while (nextNode != null) {
    when (val node = nextNode) {
      is ICounterEntry -> if (depth == 0) {
        currOldContent?.next = node
        currOldContent = node
      }

      is ICounterItem -> {
        depth++;
        oldItems[node.srcRef] = node
        // Nested items leave srcInvolved so that rebuilding them, or reinjecting them, can claim
        // their srcRef again through putIfAbsent.
        chain.srcInvolved.remove(node.srcRef)
      }

      is ICounterItemDup -> {
        node.first.duplicates?.remove(node)
        srcToNotif.add(node.first.srcUri)
      }
      is ICounterItemEnd -> {
        if (node.start === nodeItem) {
          endItem = node
          // The old body is cut out here: nodeItem now points straight at its end marker. The
          // removed nodes live on only through oldItems and the entry list built from
          // oldContentRoot.
          nodeItem.next = node
          break
        }
        depth--
      }
    }
    nextNode = nextNode?.next
  }
  currOldContent?.next = null  // Plus utile donc on casse le lien.
  // currOldContent walks this old list alongside the rebuild. While every new entry matches it by
  // id and number, the item's numbering counts as unchanged.
  currOldContent = oldContentRoot.next as ICounterEntry? // modélise le nextNode dans l'ancien contenu, afin de savoir s'il est nécessaire de propager un changement.

  // Pour la reconstruction
  var currItem: ICounterItem = nodeItem
  var currNode: ICounterNode = nodeItem
  var currFromElt = from
  val buildStack = ArrayList<BuildStackChain>()
  var hasNumChanged = false
  do {
    var nextSrcRef: String? = null
    var nextId: String? = null
    if (currFromElt != null) {
      chain.conf.findNextNode(chain.chainId, currFromElt, { r, nd ->
        nextSrcRef = r
        currFromElt = nd
      }, { id, nd ->
        nextId = id
        currFromElt = nd
      })
    }
    if (nextSrcRef != null) {
      // Un entrant "srcRef"
      var nextSrc: ISrcNode? =  SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)
      // Keeps the canonical ref of the node when it can be resolved; otherwise the raw ref is
      // kept.
      val subSrcRef = if (nextSrc != null) SrcFeatureIds.getRefUri(SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)) else nextSrcRef!! // si nextSRc existe, on s'assure d'avoir une id canonique, sinon si nextSrc n'est pas trouvé on conserve nextSrcRef
      val newItem = CounterItem(subSrcRef, nextSrc!!.srcUri)
      // Returns null only on the first occurrence of subSrcRef in the chain. Any later reference
      // becomes a CounterItemDup of that first item.
      val firstItem = chain.srcInvolved.putIfAbsent(subSrcRef, newItem) // tentative de constitution de la dup
      if (firstItem == null) { // OK c'est l'insertion, on reprend la main
        currNode.next = newItem
        currNode = newItem
        val oldItem = oldItems.remove(subSrcRef)
        if (oldItem != null) { // On a trouvé l'ancien contenu, on le copie et liens en supprimant les ItemDup orphelin
          val number = MutableInt(currNumber)
          currNode = reinjectContent(oldItem, chain, newItem, number, oldItems, srcToNotif)
          currNumber = number.fValue
          currNode.next = CounterItemEnd(newItem)
          currNode = currNode.next!!
        } else {
          // Pas d'ancien contenu, on recalcule
          val cachedDom = SrcFeatureCachedObjects.getCachedDom(nextSrc as ISrcContent, false)
          val doc = cachedDom?.cache as Document?
          buildStack.add(BuildStackChain(currItem, currFromElt!!, hasNumChanged))
          currItem = newItem
          currFromElt = doc?.documentElement
        }
      } else { // dup
        // The first item's source is notified because its number of duplicates changed.
        currNode.next = CounterItemDup(firstItem).also { srcToNotif.add(it.first.srcUri) } // Ca pourrait être géré au niveau du compteur, mais autant l'anticiper et le reprendre lors de la propagation des compteurs.
        currNode = currNode.next!!
      }
    } else if (nextId != null) {
      // Un sortant IdEntry
      currNode.next = CounterEntry(nextId!!, ++currNumber)
      currNode = currNode.next!!
      if (!hasNumChanged) {
        if (currItem === nodeItem) {
          // A new entry that the old content did not have means the numbering changed.
          if (currOldContent == null) hasNumChanged = true // n'existe plus dans l'ancien, il y a donc eu forcément chgt
          else if (currOldContent.entryId == nextId && currOldContent.number == currNumber) currOldContent = currOldContent.next as ICounterEntry?  // On contrôle le numérotage à la volée
          else hasNumChanged = true
        } else {
          // An entry inside a newly built sub-item cannot be checked against old content, so it
          // always counts as a numbering change.
          hasNumChanged = true
        }
      }
    } else if (buildStack.isEmpty()) { // à priori ça termine ici
      break
    } else { // Remontée sortante
      if (hasNumChanged) srcToNotif.add(currItem.srcUri)
      currNode.next = CounterItemEnd(currItem)
      currNode = currNode.next!!
      val top = buildStack.removeLast()
      currItem = top.counterItem
      currFromElt = top.fromElt
      hasNumChanged = top.numChanged
    }
  } while (true)
  if (hasNumChanged) srcToNotif.add(nodeItem.srcUri)  // Déjà, on s'auto gèrera

  //--- Accroche la suite de la chaine à la fin de la reconstruction ---
  currNode.next = endItem
  // Si des sorties de boucles ont été rencontrées dans l'insertion, il faut gérer les conséquences sur le numérotage.
  // Le [endItem] est le nœud à partir duquel on répercute la modification
  if (endItem != null) recountFrom(chain, endItem!!, currNumber, otherDups, srcToNotif)

  //--- Recherche des dups potentiels à réintégrés ---
  for (otherDup in otherDups) {
    //TODO Prendre aussi en compte les entries et vérifier la cohérence ?
    //TODO Gérer le Moo ?
    val srcRef = otherDup.dup.first.srcRef
    val item = oldItems.remove(srcRef)
    if (item != null) {
      val notUsed = item
      val newSub = CounterItem(notUsed.srcRef, notUsed.srcUri)
      // A dup seen during the walks whose start item was dropped from this section gets that
      // item's old content put back in place of the dup, if no other start claimed the srcRef
      // first.
      if (chain.srcInvolved.putIfAbsent(srcRef, newSub) == null) {
        otherDup.dup.first.duplicates?.remove(otherDup.dup)
        currNode = otherDup.prev
        val afterDup = otherDup.dup.next
        val number = MutableInt(otherDup.prevNum)
        currNode.next = newSub
        currNode = reinjectContent(notUsed, chain, newSub, number, oldItems, srcToNotif)
        val end = CounterItemEnd(newSub)
        end.next = afterDup
        currNode.next = end
        // The number of entries before afterDup changed, so the rest of the chain is counted again
        // from there.
        if (afterDup != null) recountFrom(chain, afterDup, number.fValue, otherDups, srcToNotif)
      }
    }
  }

  //--- Teste le reste pour voir si on les réintégre. Il faut que ce soit après le contrôle des otherDups ---
  // TODO Intéressant, si on donnait dans une source un ref à une source en end de chaine ?
  for (item in oldItems.values) {
    srcToNotif.add(item.srcUri)
  }

  if (checkIntegrity) checkChainIntegrity(chain)

  //TODO notif for dupMoo ?
}

/**
 * Réinjecte un ancien contenu de sous chaine, complète :
 * - les sous-chaines dup si leur pointeur reste valide
 * - les autres sources si elles ne sont pas déjà référencées (c'est à dire sous la même racine), sinon on pose un dup (si la référence pointe le bon noeud)
 * - TODO modéliser depuis oldITem ET propager
 * - met à jour les num
 * - rajoute les éléments qui ne sont pas des liens (entry ou sous-chaine) ==> qu'en est-il des dups ??
 *
 * Produit la liste des sources impactées.
 *
 * retourne le noeud qui termine la chaine injectée et reliée.
 *
 * Ne relie pas à la fin. Ne fait pas de ré-énumération à la fin.
 */
fun reinjectContent(oldItem: ICounterItem, chain: CounterChain, inNode: ICounterItem, prevNumber: MutableInt, oldItems: HashMap<String, ICounterItem>, srcToNotif: MutableSet<String>): ICounterNode {
  var currNode: ICounterNode = inNode
  var nextNode: ICounterNode? = oldItem.next
  var numChanged = false
  while (nextNode != null) {
    val node = nextNode
    when (node) {
      is ICounterEntry -> {
        prevNumber.fValue++
        val num = prevNumber.fValue
        if (num != node.number) {
          node.number = num
          numChanged = true
        }
        currNode.next = node
        currNode = node
      }
      is ICounterItem, is ICounterItemDup -> { // Un item, ou un dup déjà existant, on regarde si ça peut faire un dup (si l'item srcRef n'a pas été réenjanté entre temps, il faut le réintégrer)
        var srcRef = if (node is ICounterItem) node.srcRef else (node as ICounterItemDup).first.srcRef // on a besoin de srcRef
        // A non-null oldSub is only reinjected if srcRef is still free in srcInvolved; otherwise
        // an existing start item owns that srcRef and a dup pointing to it is emitted instead.
        val oldSub = oldItems.remove(srcRef)
        if (oldSub != null && chain.srcInvolved.putIfAbsent(srcRef, oldSub) == null) {  // On vient d'occuper la place !
          val newSub = CounterItem(oldSub.srcRef, oldSub.srcUri)
          // putIfAbsent registered oldSub only to claim the slot; the entry is then replaced with
          // the fresh newSub so srcInvolved points at the item actually linked into the chain.
          chain.srcInvolved[srcRef] = newSub
          currNode.next = newSub
          currNode = reinjectContent(oldSub, chain, newSub, prevNumber, oldItems, srcToNotif)
          currNode.next = CounterItemEnd(newSub)
          currNode = currNode.next!!
        } else { // Sinon, ça existe toujours, et ce sera pour un dup
          val dup = chain.srcInvolved[srcRef]!!
          currNode.next = CounterItemDup(dup).also { srcToNotif.add(it.first.srcUri) } // Ca pourrait être géré au niveau du compteur, mais autant l'anticiper et le reprendre lors de la propagation des compteurs.
          currNode = currNode.next!!
        }
        if (node is ICounterItem) { // On saute l'item
          nextNode = node.next
          // Skips the old item's whole body up to its end marker. Any end marker stops the scan,
          // which is the matching one only if the skipped body holds no nested item.
          while (nextNode !is ICounterItemEnd) nextNode = nextNode!!.next
        }
      }
      is ICounterItemEnd -> {
        if (node.start == oldItem) {
          // Linking oldItem straight to its end makes the end reachable from oldItem, so a later
          // walk starting at oldItem can still find it.
          oldItem.next = node // On termine réellement le contenu recopié ! Il faut renseigner fin => début au cas où le parcours qui démarre la remontée utilise oldItem pour trouver le end.
          break;
        }
      }
      else -> throw NoWhenBranchMatchedException()
    }
    nextNode = nextNode?.next
  }
  if (numChanged) srcToNotif.add(inNode.srcUri)
  return currNode
}
