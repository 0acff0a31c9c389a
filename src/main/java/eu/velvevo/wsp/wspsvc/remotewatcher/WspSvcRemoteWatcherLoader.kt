/*
 * Builds a remote-watcher service from a SAX-style stream of XML start and end events. The root
 * element creates the service. Each later start tag either registers data on the service or
 * creates an element, link or filter node. That node is attached to the node on top of one of
 * three stacks and pushed so its own children can reach it. xEndElement pops the same stacks, so
 * attachments follow XML nesting, and tags not handled here fall through to the base loader.
 */
package eu.velvevo.wsp.wspsvc.remotewatcher

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.collections.IPredicate
import eu.velvevo.commons.util.collections.PredicateUtils
import eu.velvevo.core.service.remotecontent.resdesc.IResDesc
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import java.util.ArrayDeque
import org.xml.sax.Attributes

class WspSvcRemoteWatcherLoader : WspSvcLoaderBase() {
  protected val svc : WspSvcRemoteWatcher
    get() = fSvc as WspSvcRemoteWatcher
  
  /**
   * Open elt nodes; the last one receives ref, link, attLink and nested elt children.
   */
  protected var fStackElts = ArrayDeque<WspSvcRemoteWatcher.RWElt>()
  /**
   * Open link, attLink, not and filter nodes; hasTag, typeIn, aliasIn, not, and and or all act on
   * the last one.
   */
  protected var fStackFilters= ArrayDeque<WspSvcRemoteWatcher.RWFilter>()
  /**
   * Open and/or lists; a filter tag appends to the last one.
   */
  protected var fStackAndOrFilters= ArrayDeque<ArrayList<IPredicate<IResDesc>>>()

  /**
   * Returns the base loader's result for unhandled tags and true otherwise. Example: <elt
   * id="p5"><link><and><filter><typeIn values="..."/></filter></and></link></elt> pushes the elt,
   * adds the link to it and pushes the link, sets the link's and and pushes that list, appends the
   * filter to the list and pushes the filter, then sets typeIn on that filter.
   */
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true

    if(isRootElt) {
      // If construction throws, the exception is only logged and the method still returns true.
      try { fSvc = WspSvcRemoteWatcher("remoteWatcher") }
      catch(e: Exception) { LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, "remoteWatcher") }
    // <itemType code="5" refId="6"/>
    } else if (pLocalName === TAG_ITEMTYPE) {
      svc.addItemType(pAttributes.getValue(ATT_CODE), pAttributes.getValue(ATT_REFIF))
    // <elt name="ch" id="p5"> => racine ou <elt name="ch"> ou <registery><elt name="ch"> => fille 
    } else if (pLocalName === TAG_ELT) {
      val vTag = WspSvcRemoteWatcher.RWElt(pAttributes.getValue(ATT_NAME), pAttributes.getValue(ATT_ROLE))
      // An elt with no open parent is a top-level entry, reachable only through its id in
      // tempRefIdMap.
      if(fStackElts.isEmpty()) {
        // La racine, on fait simplement un id temporaire pour y accéder depuis un ref.
        svc.tempRefIdMap[pAttributes.getValue(ATT_ID)] = vTag
      } else {
        // La fille: on l'enregistre dans celui du dessus de la pile.
        fStackElts.peekLast().add(vTag)
      }
      fStackElts.add(vTag)
    // <ref refId="p5"/> => fille de celui du dessus de la pile
    } else if (pLocalName === TAG_REF) {
      // Stores only the id; the target elt is not looked up here.
      fStackElts.peekLast().add(WspSvcRemoteWatcher.RWEltRef(pAttributes.getValue(ATT_REFIF)))
    // <link>    ou    <attLink name="someatt">
    } else if (pLocalName === TAG_LINK) {
      val vLink = WspSvcRemoteWatcher.RWLink(svc)
      fStackElts.peekLast().add(vLink)
      fStackFilters.add(vLink)
    } else if (pLocalName === TAG_ATTLINK) {
      val vAttLink = WspSvcRemoteWatcher.RWAttLink(pAttributes.getValue(ATT_NAME), svc)
      fStackElts.peekLast().add(vAttLink)
      fStackFilters.add(vAttLink)
      
    // <hasTag key="..." values="..."/>  ,  <typeIn  values="..."/>  ,  <aliasIn values="..."/>
    } else if (pLocalName === TAG_HASTAG) {
      // Applies to the innermost open link, attLink, not or filter.
      val vFilter = fStackFilters.last
      vFilter.hasTag = pAttributes.getValue(ATT_KEY)
      val vValues = pAttributes.getValue(ATT_VALUES)
      // With values absent or empty, only the key is set and tagValues keeps whatever it held
      // before.
      if(!vValues.isNullOrEmpty()) vFilter.tagValues = ObjectConverter.getStringList(vValues) 
    } else if (pLocalName === TAG_TYPEIN) {
      fStackFilters.last.typeIn = ObjectConverter.getStringList(pAttributes.getValue(ATT_VALUES))
    } else if (pLocalName === TAG_ALIASIN) {
      fStackFilters.last.aliasIn = ObjectConverter.getStringList(pAttributes.getValue(ATT_VALUES))
    // <not>, <and>, <or>, <filter>
    } else if (pLocalName === TAG_NOT) {
      val vFilter = WspSvcRemoteWatcher.RWFilter(svc)
      // The new filter becomes both the not of the current filter and the new top, so tags inside
      // <not> configure it.
      fStackFilters.last.not = vFilter as IPredicate<IResDesc>
      fStackFilters.add(vFilter)
    } else if (pLocalName === TAG_AND) {
      val vAnd = PredicateUtils.PredicateAnd<IResDesc>()
      fStackFilters.last.and = vAnd
      // and/or lists are not pushed on the filter stack; nodes reach them only through filter
      // tags, which append to the last list.
      fStackAndOrFilters.add(vAnd as ArrayList<IPredicate<IResDesc>>)
    } else if (pLocalName === TAG_OR) {
      val vOr = PredicateUtils.PredicateOr<IResDesc>()
      fStackFilters.last.or = vOr
      fStackAndOrFilters.add(vOr as ArrayList<IPredicate<IResDesc>>)
    } else if (pLocalName === TAG_FILTER) {
      val vFilter = WspSvcRemoteWatcher.RWFilter(svc)
      fStackAndOrFilters.last.add(vFilter)
      fStackFilters.add(vFilter)
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return vResult
  }
  
  /**
   * Each pop mirrors the push made by the matching start tag; ref, itemType, hasTag, typeIn and
   * aliasIn push nothing, so they pop nothing.
   */
  override fun xEndElement(pNamespaceURI: String, pLocalName: String, pQName: String) {
    if (pLocalName === TAG_ELT) {
      fStackElts.removeLast()
    } else if (pLocalName === TAG_LINK || pLocalName === TAG_ATTLINK || pLocalName === TAG_NOT || pLocalName === TAG_FILTER) {
      fStackFilters.removeLast()
    } else if (pLocalName === TAG_AND || pLocalName === TAG_OR) {
      fStackAndOrFilters.removeLast()
    }
  }

  companion object {
    // TAG For index
    const val TAG_MAP = "map"
    const val TAG_ITEMTYPE = "itemType"
    const val TAG_REGISTRY = "registry"
    const val TAG_ELT = "elt"
    const val TAG_REF = "ref"
    const val TAG_LINK = "link"
    const val TAG_ATTLINK = "attLink"
    const val TAG_NOT = "not"
    const val TAG_AND = "and"
    const val TAG_OR = "or"
    const val TAG_FILTER = "filter"   // Pour le root du filter
    const val TAG_HASTAG = "hasTag"
    const val TAG_TYPEIN = "typeIn"
    const val TAG_ALIASIN = "aliasIn"

    const val ATT_CODE = "code"
    const val ATT_ID = "id"
    const val ATT_REFIF = "refId"
    const val ATT_NAME = "name"
    const val ATT_ROLE = "att-role"
    const val ATT_KEY = "key"
    const val ATT_VALUES = "values"
  }
}
