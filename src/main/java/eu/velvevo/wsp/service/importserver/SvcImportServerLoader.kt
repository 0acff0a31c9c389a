package eu.velvevo.wsp.service.importserver

import eu.velvevo.wsp.service.SvcWspBaseLoader
import org.xml.sax.Attributes

/**
 * Loader for [SvcImportServer].
 *
 * Declare a new [SvcImportServer] and parse all its xml characteristics using the [SvcWspBaseLoader].
 */
class SvcImportServerLoader : SvcWspBaseLoader() {

    override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
        var vResult = true
        // Only the root element creates the service, declared in the universe under its code
        // attribute; every other element goes to the base loader.
        if (isRootElt) {
            fCurrentService = SvcImportServer().also {
                it.declareInUniverse(fUniverse, pAttributes.getValue("code"))
            }

        } else vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes)
        return vResult
    }
}
