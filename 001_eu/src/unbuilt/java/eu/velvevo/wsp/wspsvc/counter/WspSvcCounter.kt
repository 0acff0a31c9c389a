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
            val srcRef = SrcFeatureIds.getRefUri(src)
            val item = (src as ISrcNode).getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE) as IItemDef?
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
                val clients = svc.getWspClients(fWsp.hCodeWorkspace, srcUri)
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
                            while(node!=null){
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
                    buildStack.add(BuildStackChain(currItem, currFromElt, hasNums))
                    currItem = nextItem
                    // With no cached DOM the walk keeps the parent's element, so the sub item gets
                    // an item node and an end node but no entries of its own.
                    if (doc != null) {
                        currFromElt = doc.documentElement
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
            chain.checkChainIntegrity()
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

    open fun newDialog(): ISvcDialog? =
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
