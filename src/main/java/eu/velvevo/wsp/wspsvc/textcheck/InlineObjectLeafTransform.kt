/*
 * Turns an inline object reference into paragraph text for spell checking. match accepts a node
 * whose role attribute equals role and whose nearest ancestor outside inTextTagNs is named
 * rootTextTagName, and best otherwise defers to nextMatch. build resolves the sc:refUri attribute
 * to a workspace node. It then appends either the string result of the compiled XPath run on that
 * node's cached DOM or, when no XPath is set, the itField field value. xpathNs must be set before
 * setXpath, because the resolver is chosen at compile time.
 */
package eu.velvevo.wsp.wspsvc.textcheck

import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.fields.SrcFeatureFields
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.getAtt
import com.velvevo.xsldom.xml.utils.PrefixResolver
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic
import com.velvevo.xsldom.xpath.XPath
import com.velvevo.xsldom.xpath.XPathContext

import org.w3c.dom.Document

class InlineObjectLeafTransform : ITextInlineTransform {

  var role: String = ""
  var rootTextTagName: String = ""
  var inTextTagNs: String = "http://www.utc.fr/ics/scenari/v3/core"
  override var nextMatch: ITextInlineTransform? = null

  var xpathNs: String = ""
    set(value) {
      field = value
    }
  protected var xpathCompiled: XPath? = null
  var itField: String? = null

  fun setXpath(value: String) {
    val resolver = if (xpathNs.isNotEmpty()) {
      val prs = PrefixResolverStatic();
      prs.parseNsDecl(xpathNs); prs
    } else PrefixResolverDefault.DEFAULT
    xpathCompiled = XPath.createXPath(value, null, resolver, XPath.SELECT);
  }


  override fun best(node: ICoNode): ITextInlineTransform? = if (match(node)) this else nextMatch?.best(node)

  fun match(node: ICoNode): Boolean {
    val text = node.getAtt("role")?.text ?: ""
    if (role != text) return false
    // Skip the inline ancestors belonging to the text namespace (namespaces are compared by identity)
    var p = node.parent
    while (p != null && p.ns === inTextTagNs) {
      p = p.parent
    }
    // If the walk passes the top node, p is null and the comparison fails.
    return p?.name == rootTextTagName
  }


  override fun build(tag: ICoNode, inPara: ParaComplex, builder: ParaBuilder) {
    val refUri = tag.getAtt("sc:refUri") ?: return
    val wsp = builder.svc?.workspace ?: return
    // A missing attribute, workspace or target node ends build without adding any text.
    val objNode = SrcFeatureIds.findNodeByCtIdOrRefUri(wsp.findNodeByUri(""), refUri.text) ?: return
    val xpath = xpathCompiled
    if (xpath != null) {
      val domObj = (SrcFeatureCachedObjects.getCachedDom(objNode, false) ?: return).cache as Document
      xpath.execute(XPathContext(), domObj.documentElement)?.str()?.let {
        inPara.paraText.append(it)
      }
    } else {
      itField?.let { it ->
        SrcFeatureFields.getField(objNode, it)?.let { value ->
          inPara.paraText.append(value.toString())
        }
      }
    }

  }
}
