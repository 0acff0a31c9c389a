/*
 * Rebuilds a ScarMakerContentProvider from its XML form through SAX events: the root element
 * creates the provider, and later elements set its workspace type, add options and collect text
 * files. Text inside addStringFile accumulates in a buffer and becomes a file at the end tag, so
 * the root must come first and getLoadedObject is valid only after parsing.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv

import eu.velvevo.commons.stream.bytes.BlobBytes
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase
import eu.velvevo.fw.util.xml.IObjectLoader
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.repos.wsptype.WspTypeRef

import org.xml.sax.Attributes

/**
 * Utilisé pour charger un [ScarMakerContentProvider] depuis sa sérialisation XML
 */
class ScarMakerContentProviderLoader : FragmentSaxHandlerBase(), IObjectLoader<ScarMakerContentProvider> {

  private lateinit var contentProvider: ScarMakerContentProvider
  private var strBuilder: StringBuilder? = null
  private var currentFileSrcUri: String? = null

  override fun getLoadedObject(): ScarMakerContentProvider {
    return contentProvider
  }

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    if (isRootElt) {
      contentProvider = ScarMakerContentProvider(pAttributes.getValue("rootSrcUri"))
    } else if (pLocalName == "wspType") {
      contentProvider.setWspType(WspTypeInst(pAttributes))
    } else if (pLocalName == "wspOption") {
      contentProvider.addWspOption(WspTypeRef(pAttributes, true))
    } else if (pLocalName == "addStringFile") {
      strBuilder = StringBuilder(256)
      currentFileSrcUri = pAttributes.getValue("srcUri")
    }
    return true
  }

  override fun characters(pCh: CharArray?, pStart: Int, pLength: Int) {
    // The buffer is null until the first addStringFile, so text before it is ignored.
    strBuilder?.append(pCh, pStart, pLength)

  }

  override fun xEndElement(namespaceURI: String, localName: String, qName: String) {
    if (localName == "addStringFile" && !currentFileSrcUri.isNullOrEmpty()) {
      // Bytes use the platform default charset, and a file with an empty or missing srcUri is
      // skipped.
      contentProvider.addFile(currentFileSrcUri!!, BlobBytes(strBuilder.toString().toByteArray()))
    }
  }
}
