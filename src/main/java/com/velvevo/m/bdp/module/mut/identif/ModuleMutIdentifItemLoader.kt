/*
 * Builds a ModuleMutIdentifItem from the root element, reads its common attributes, then compiles
 * any non-empty xpath value into the item's match test.
 */
package com.velvevo.m.bdp.module.mut.identif

import com.velvevo.m.bdp.module.identif.xml.HModuleIdentifItem
import com.velvevo.m.bdp.module.identif.xml.HModuleIdentifItemLoader

import com.velvevo.xsldom.xml.utils.PrefixResolver
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic
import com.velvevo.xsldom.xpath.XPath

import org.xml.sax.Attributes

/**
 * Loader qui crée un `ModuleMutIdentifItem`, avec un XPath de correspondance optionnel (attributs `xpath` et `xpathNs`).
 */
class ModuleMutIdentifItemLoader : HModuleIdentifItemLoader() {

  /**
   * Only the root element is handled and returns true; every other element returns false.
   */
  override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttributes: Attributes?): Boolean {
    if (isRootElt()) {
      fModule = ModuleMutIdentifItem(fType, "")
      extractAtts(pAttributes)
      pAttributes?.getValue("xpath").takeUnless { it.isNullOrEmpty() }?.also {
        // A non-empty xpathNs is parsed as namespace declarations into a static resolver;
        // otherwise the default resolver is used.
        val resolver = pAttributes?.getValue("xpathNs").takeUnless { it.isNullOrEmpty() }?.let {
          PrefixResolverStatic().apply { parseNsDecl(it) }
        } ?: (PrefixResolverDefault.DEFAULT)
        (fModule as ModuleMutIdentifItem).matchXPath = XPath.createXPath(it, null, resolver, 0)
      }
      return true
    }
    return false
  }

}
