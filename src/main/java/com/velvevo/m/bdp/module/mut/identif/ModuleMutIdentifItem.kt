/*
 * Item identifier whose match can be narrowed by an optional XPath test, and which can build a
 * copy under another identifier's name. hMatchXpath first asks the parent matcher and applies the
 * XPath only to its top result. getFakeMutOldName reuses this item's extension and XPath.
 */
package com.velvevo.m.bdp.module.mut.identif

import com.velvevo.m.bdp.module.identif.IHModuleIdentif
import com.velvevo.m.bdp.module.identif.xml.HModuleIdentifItem

import eu.velvevo.wsp.objecttype.IObjectType
import com.velvevo.xsldom.xpath.XPath
import com.velvevo.xsldom.xpath.XPathContext

import org.w3c.dom.Document

class ModuleMutIdentifItem(pType: IObjectType.IObjectTypeInternal, pCdModule: String) : HModuleIdentifItem(pType, pCdModule),
        IMutIdentif {
  /**
   * When this is null, no extra test is applied.
   */
  var matchXPath: XPath? = null

  override fun hMatchXpath(pCtx: XPathContext?, pDom: Document?): Int {
    var result =  super<HModuleIdentifItem>.hMatchXpath(pCtx, pDom)
    // Only a parent result of Int.MAX_VALUE can be vetoed; an XPath that evaluates to false turns
    // it into -1, and any other result passes through unchanged.
    if (result == Int.MAX_VALUE) {
      matchXPath?.let { if (!it.execute(pCtx, pDom).bool()) result = -1 }
    }
    return result
  }

  override fun getFakeMutOldName(mainIdentif: IHModuleIdentif): IMutIdentif? {
    // A main identifier of any other type yields null.
    if (mainIdentif !is HModuleIdentifItem) return null
    // Equal extensions yield null; otherwise the copy takes the main identifier's namespace and
    // local name.
    if (mainIdentif.fileExt != fileExt) {
      // The copy is built with an empty module code.
      return ModuleMutIdentifItem(fType, "").also {
        it.fileExt = this.fileExt
        it.namespace = mainIdentif.namespace
        it.localName = mainIdentif.localName
        it.matchXPath = this.matchXPath
      }
    }
    return null
  }

}
