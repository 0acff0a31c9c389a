/*
 * Builds the spellchecker service from the root element only: an optional maxBody attribute
 * overrides the default character limit, then the service is declared in the universe under the
 * element's code; nested elements go to the base loader.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.core.service.SvcLoaderBase
import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.LogMgr
import org.xml.sax.Attributes

/**
 * Loader du service de vérification d'orthographe :
 * ```
 * <service code="spellchecker" type="eu.velvevo.core.service.spellcheck.SvcSpellcheckerLoader" maxBody="(caractères vérifiés au plus)"/>
 * ```
 */
class SvcSpellcheckerLoader : SvcLoaderBase() {

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (!isRootElt()) return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    val vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE)
    try {
      fCurrentService = SvcSpellchecker().apply {
        // A non-numeric maxBody makes toInt throw, which is caught below, so the service is
        // neither declared nor kept as current.
        pAttributes.getValue("maxBody")?.let { maxBody = it.toInt() }
        declareInUniverse(fUniverse, vCode)
      }
    } catch (e: Exception) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource)
    }
    return true
  }
}
