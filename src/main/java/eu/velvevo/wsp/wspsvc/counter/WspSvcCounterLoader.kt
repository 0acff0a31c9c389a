/*
 * Builds a WspSvcCounter from SAX start tags: the root creates it from its `code` attribute, each
 * `counter` child is loaded by a BeanLoader into its config list, and `notify` sets its working
 * code.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.commons.util.xml.BeanLoader
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import org.xml.sax.Attributes

open class WspSvcCounterLoader : WspSvcLoaderBase() {

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if(isRootElt) {
      // The root must come first, because the other branches reach fSvc through the `svc` cast.
      fSvc = WspSvcCounter(pAttributes.getValue("code"))
    } else if(pLocalName === "counter") {
      BeanLoader().apply {
        context = this@WspSvcCounterLoader.context
        initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes)
        (loadedObject as ICounterConfig?)?.let { counter ->
          svc.counterConfigs.add(counter)
        }
      }
    } else if(pLocalName === "notify") {
      // The last `notify` element wins if it appears more than once.
      svc.svcWspWorkingCode = pAttributes.getValue("svcWspWorking")
    } else {
      // Any other element returns false, while the handled ones fall through to true.
      return false
    }
    return true
  }

  protected val svc : WspSvcCounter
    get() = fSvc as WspSvcCounter
}
