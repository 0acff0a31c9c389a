/*
 * Reads the text-check service configuration from SAX events. The root element creates the service
 * and sets its language. Each para element registers a ParaBuilder under a tag or attribute name.
 * The inline and inlineCustom elements after it attach inline transforms to that builder. Any
 * other element goes to the base loader.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import org.xml.sax.Attributes

class WspSvcTextCheckLoader : WspSvcLoaderBase() {
  /**
   * The builder of the last para element read; inline elements that come before any para are
   * ignored.
   */
  var currentPara: ParaBuilder? = null

  protected override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    var vResult = true
    if (isRootElt) {
      try {
        fSvc = WspSvcTextCheck(WspSvcTextCheck.SVCCODE_textCheck)
        svc.wspLang = pAttributes.getValue("wspLang")
      } catch (e: Exception) {
        LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, WspSvcTextCheck.SVCCODE_textCheck)
      }
    } else if (pLocalName==="para") {
      val p = ParaBuilder(ObjectConverter.getStringList(pAttributes.getValue("ancestors"), "/"))
      // Registering a name that is already present keeps the old builder as nextMatch of the new
      // one, so same-named entries form a chain. A single tag takes precedence over att, and att
      // over a tags list.
      pAttributes.getValue("tag")?.also { tag -> svc.tags.put(tag, p)?.let { p.nextMatch = it } } ?: run { // else if no single tag
        pAttributes.getValue("att")?.also { att -> svc.atts.put(att, p)?.let { p.nextMatch = it } } ?: run { // else if no single att
          pAttributes.getValue("tags")?.let { tags -> // space-separated tag list
            for ((i, tag) in tags.split(' ').withIndex()) {
              if(i==0) svc.tags.put(tag, p)?.let { p.nextMatch = it } // later tags get their own copy of the builder
              else with (p.clone()) { svc.tags.put(tag, this)?.let { this.nextMatch = it } }
            }
          }
        }
      }
      currentPara = p
    } else if (pLocalName==="inline") { // standard inline transform
      currentPara?.let { p ->
        val v = InlineTransform(pAttributes.getValue("insertBefore"), pAttributes.getValue("insertAfter"))
        val inlineTags = p.getInlineTags()
          ?: HashMap<String?, ITextInlineTransform?>().also { p.setInlineTags(it) }
        inlineTags.put(pAttributes.getValue("tag"), v)?.let { v.nextMatch = it }
      }
    } else if (pLocalName==="inlineCustom") { // custom inline transform
      currentPara?.let { p ->
        // load bean
        val bl = BeanLoader()
        bl.context = this.context
        // The bean loader is set up from this element, and the transform it builds is read below
        // as loadedObject.
        bl.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes)
        val inlineTags = p.inlineTags ?: HashMap<String?, ITextInlineTransform?>().also { p.inlineTags = it }
        inlineTags.put(pAttributes.getValue("tag"), bl.loadedObject as ITextInlineTransform)?.let { (bl.loadedObject as ITextInlineTransform).nextMatch = it }
      }
    } else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    return vResult
  }

  override fun getSvc(): WspSvcTextCheck = fSvc as WspSvcTextCheck

}
