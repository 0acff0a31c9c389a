/*
 * SAX handler that builds the assets service from its XML declaration: the root element creates an
 * SvcAssets and declares it in the universe under "assets", dirRoot sets its directory from the
 * resolved "path" attribute, and rootAccess sets its root URL from the "url" attribute with system
 * properties replaced.
 */
package eu.velvevo.wsp.service.assets

import eu.velvevo.core.service.SvcLoaderBase

import org.xml.sax.Attributes

class SvcAssetsLoader : SvcLoaderBase()
{
  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean
  {
    when
    {
      isRootElt ->
      {
        fCurrentService = SvcAssets()
        fCurrentService.declareInUniverse(fUniverse, "assets")
      }

      pLocalName === "dirRoot" ->
      {
        (fCurrentService as SvcAssets).setDirRoot(resolveAsPath(pAttributes.getValue("path")))
      }

      pLocalName === "rootAccess" ->
      {
        (fCurrentService as SvcAssets).setUrlRoot(replaceSystemProps(pAttributes.getValue("url")))
      }

      else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    // Elements handled here return true; all others return whatever the base loader returns.
    return true
  }
}
