/*
 * Reads the assets service configuration: the root element creates the service and registers it as
 * "assets", and the dirRoot and rootAccess children set its file path and its URL.
 */
package eu.velvevo.wsp.service.assets

import eu.velvevo.commons.util.lang.Options
import eu.velvevo.core.service.SvcLoaderBase

import org.xml.sax.Attributes

class SvcAssetsLoader : SvcLoaderBase() {

 override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
   if (isRootElt()) {
     fCurrentService = SvcAssets()
     (fCurrentService as SvcAssets).withLang = !Options.isFalse(pAttributes.getValue("withLang"))
     fCurrentService!!.declareInUniverse(fUniverse, "assets")
   } else if (pLocalName == "dirRoot") {
     (fCurrentService as SvcAssets).dirRoot = resolveAsPath(pAttributes.getValue("path"))
   } else if (pLocalName == "rootAccess") {
     (fCurrentService as SvcAssets).urlRoot = replaceSystemProps(pAttributes.getValue("url"))
   } else return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
   return true
 }
}
