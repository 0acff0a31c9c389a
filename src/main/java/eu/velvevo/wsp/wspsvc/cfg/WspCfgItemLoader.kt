/*
 * Builds a WspCfgItem service from its XML declaration: the root element creates the service, each
 * "conf" element registers its code, source URI and optional handler, and other elements go to the
 * base loader.
 */
package eu.velvevo.wsp.wspsvc.cfg

import eu.velvevo.commons.util.lang.ClassLoading
import eu.velvevo.wsp.wspsvc.WspSvcBase
import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase
import org.xml.sax.Attributes

class WspCfgItemLoader : WspSvcLoaderBase() {

	override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
		if (isRootElt) fSvc = WspCfgItem()
		else if (pLocalName == "conf") {
			val vCfgItemSvc = fSvc as WspCfgItem
			val vConfCode: String = pAttributes.getValue("code")
			val vConfSrcUri: String = pAttributes.getValue("srcUri")
			val vHandlerQn = pAttributes.getValue("handler")
			// The named class must have a no-argument constructor and implement IWspCfgHandler, or
			// the cast fails.
			val vHandler = if (vHandlerQn != null) ClassLoading.forName(vHandlerQn).getDeclaredConstructor().newInstance() as IWspCfgHandler else null
			vCfgItemSvc.registerConfigItem(vConfCode, vConfSrcUri, vHandler)
		} else return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
		return true
	}
}
