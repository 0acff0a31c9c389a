/*
 * Reads a text-check service definition from SAX events. The root element creates a
 * WspSvcTextCheck and sets its language. Each "para" element builds a ParaBuilder, kept in
 * currentPara, and registers it in the service's tag or attribute map. The "inline" and
 * "inlineCustom" elements that follow attach inline transforms to that current paragraph. Any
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

   override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean = when {
      isRootElt() -> {
         // A failure while creating the service is logged, and the root element is still reported
         // as handled.
         try {
            fSvc = WspSvcTextCheck("textCheck")
            svc.wspLang = pAttributes.getValue("wspLang")
         } catch (e: Exception) {
            LogMgr.publishException(e, "Loading service '%s' failed.", ILogMsg.LogType.Error, "textCheck")
         }
         true
      }
      pLocalName == "para" -> {
         // The "ancestors" attribute is split on "/" into the path list the builder receives.
         currentPara = ParaBuilder(ObjectConverter.getStringList(pAttributes.getValue("ancestors"), "/")).apply {
            // Only the first of "tag", "att" or "tags" present is taken into account
            pAttributes.getValue("tag")?.also {
               // put returns the entry this key held before, so the new builder is chained in
               // front of it through nextMatch: a second para with tag "p" sees the first one as
               // its nextMatch.
               this@WspSvcTextCheckLoader.svc.tags.put(it, this@apply)?.let { vPrev -> nextMatch = vPrev }
            } ?: pAttributes.getValue("att")?.also {
               this@WspSvcTextCheckLoader.svc.atts.put(it, this@apply)?.let { vPrev -> nextMatch = vPrev }
            } ?: pAttributes.getValue("tags")?.run {
               // For tags="a b", "a" gets this builder and "b" gets a clone, so each map entry
               // keeps its own nextMatch chain.
               split(' ').forEachIndexed { vI, vTag ->
                  if (vI == 0) this@WspSvcTextCheckLoader.svc.tags.put(vTag, this@apply)?.let { vPrev -> nextMatch = vPrev }
                  else clone().also { vClone -> this@WspSvcTextCheckLoader.svc.tags.put(vTag, vClone)?.let { vPrev -> vClone.nextMatch = vPrev } }
               }
            }
         }
         currentPara != null
      }
      pLocalName == "inline" -> {
         // An inline element with no current paragraph is ignored.
         currentPara?.apply {
            InlineTransform(pAttributes.getValue("insertBefore"), pAttributes.getValue("insertAfter")).also { vNew ->
               (inlineTags
                  ?: HashMap<String, ITextInlineTransform>().also { inlineTags = it })
                  .put(pAttributes.getValue("tag"), vNew)?.run { vNew.nextMatch = this }
            }
         }
         true
      }
      pLocalName == "inlineCustom" -> {
         currentPara?.apply {
            val vLoader = BeanLoader().also {
               it.context = context
               // The BeanLoader is set up on this element, and the transform is then read from
               // loadedObject and cast to ITextInlineTransform.
               it.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes)
            }
            (inlineTags
               ?: HashMap<String, ITextInlineTransform>().also { inlineTags = it })
               .put(pAttributes.getValue("tag"), vLoader.loadedObject as ITextInlineTransform)?.run {
               (vLoader.loadedObject as ITextInlineTransform).nextMatch = this }

         }
         true
      }
      else -> super.xStartElement(pUri, pLocalName, pQName, pAttributes)
   }

   var currentPara: ParaBuilder? = null

   /**
    * The cast throws if fSvc is not a WspSvcTextCheck, for example when the root element failed to
    * load.
    */
   protected val svc: WspSvcTextCheck get() = fSvc as WspSvcTextCheck

}
