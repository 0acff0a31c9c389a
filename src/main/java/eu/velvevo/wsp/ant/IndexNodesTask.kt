/*
 * Copies values selected by an XPath expression from a set of XML resources into a set held in a
 * dialog variable. Resources are added through add(); the setters provide the expression, its
 * namespace declarations, the target variable, the output format and how to treat unparsable
 * files. execute() compiles the expression once and runs it against each resource's DOM, adding
 * the matches to the shared set. With no resources added, the task falls back to the inherited
 * MatchingTask behaviour.
 */
package eu.velvevo.wsp.ant

import com.velvevo.m.co.ant.AntResourceSrcNode
import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import eu.velvevo.fw.log.LogMgr
import com.velvevo.m.co.dialog.IHDialog
import com.velvevo.xsldom.xml.utils.PrefixResolver
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault
import com.velvevo.xsldom.xml.utils.PrefixResolverStatic
import com.velvevo.xsldom.xpath.XPath
import com.velvevo.xsldom.xpath.XPathContext
import com.velvevo.xsldom.xpath.objects.XObject
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import org.apache.tools.ant.taskdefs.MatchingTask
import org.apache.tools.ant.types.ResourceCollection
import org.apache.tools.ant.types.resources.Resources
import org.w3c.dom.Document

class IndexNodesTask : MatchingTask() {

  private enum class ENodeFormat {
    string,
    node
  }

  private var resources: Resources? = null
  private var xpath: String? = null
  private var xpathNs: String? = null
  private var toDialogVar: String? = null
  private var format = ENodeFormat.string
  private var skipOnXmlParsingFailed = true

  override fun execute() {
    val vProject = this.project
    // Local copies let the null checks below smart-cast these values to non-null.
    val xpath = this.xpath
    val toDialogVar = this.toDialogVar
    val vDialog = vProject.getReference("vDialog") as IHDialog?
    if(this.resources!=null){
      if(xpath == null) throw BuildException("No `xpath`")
      if(toDialogVar == null) throw BuildException("No `toDialogVar`")
      if(vDialog == null) throw BuildException("No `vDialog` in execution context")
      // A non-empty xpathNs is parsed into a static prefix resolver; a null or empty one uses the
      // default resolver.
      val vPrefixResolver : PrefixResolver = xpathNs?.takeIf { it.isNotEmpty() }?.let{ns->PrefixResolverStatic().also { it.parseNsDecl(ns) }}?:PrefixResolverDefault.DEFAULT
      val vXpath = XPath.createXPath(xpath, null,  vPrefixResolver, 0)
      val resources = this.resources!!
      // A missing or empty set in the dialog var is replaced by a new one
      val vBuffer = (vDialog.hGetVar(toDialogVar) as? MutableSet<Any>)?.takeIf { it.isNotEmpty() } ?: HashSet<Any>().also { vDialog.hSetVar(toDialogVar, it) }
      for(src in resources){
        // This cast sits outside the try blocks, so a resource of any other type stops the task
        // with a ClassCastException.
        val vNode = (src as AntResourceSrcNode).srcNode
        // Only nodes whose contentStatus is 1 are searched; all others are passed over without a
        // message.
        if(vNode.contentStatus == 1){
          try{
            var vDoc : Document? = null
            try{
              vDoc = SrcFeatureCachedObjects.getDom(vNode as ISrcContent, true)
            } catch(e : Exception){
              if(!skipOnXmlParsingFailed) throw BuildException(e)
              log("Skipping ${vNode.srcUri}: it is not a well formed xml file.", Project.MSG_VERBOSE)
              continue
            }
            // A new XPathContext is created for each document.
            val vContext = XPathContext()
            val vRes = vXpath.execute(vContext,  vDoc!!)
            // Unknown and null results add nothing for this resource.
            if(vRes.type == XObject.CLASS_UNKNOWN || vRes.type == XObject.CLASS_NULL) continue
            if(vRes.type == XObject.CLASS_NODESET){
              val vNodelist = vRes.nodeset()
              var node = vNodelist.nextNode()
              while(node!=null){
                // In string format each node's value is stored, otherwise the node itself; the set
                // drops duplicates. A node with no value (an element) adds nothing.
                (if(format == ENodeFormat.string) node.nodeValue else node)?.let { vBuffer.add(it) }
                node = vNodelist.nextNode()
              }
            } else {
              // For a result that is not a node set, string format stores its string cast, while
              // node format stores the first node of its nodeset().
              val node = if(format == ENodeFormat.string) vRes.castToType(XObject.CLASS_STRING, vContext) else vRes.nodeset()?.nextNode()
              if(node!=null) vBuffer.add(node)
            }
          }catch(e : BuildException){
            throw e
          }catch(e : Exception){
            LogMgr.addMessage(e, "Unable to indexNodes in '%s'", null, vNode.srcUri)
            log(LogMgr.getMessage(e).readAsTextFormat(true), Project.MSG_ERR)
          }
        }
      }
    } else {
      super.execute()
    }
  }

  /**
   * The first non-null collection creates a cached Resources container; later collections join it
   * and null is ignored.
   */
  fun add(pRc : ResourceCollection?){
    if(pRc == null) return
    (this.resources ?: Resources().also{it.setCache(true)}.also{this.resources=it}).add(pRc)
  }

  fun setXpath(xpath: String?) {
    this.xpath = xpath
  }
  fun setXpathNs(xathNs: String?) {
    this.xpathNs = xathNs
  }
  fun setToDialogVar(toDialogVar: String?) {
    this.toDialogVar = toDialogVar
  }
  fun setSkipOnXmlParsingFailed(pSkipOnXmlParsingFailed: Boolean) {
    this.skipOnXmlParsingFailed = pSkipOnXmlParsingFailed
  }
  /**
   * valueOf is case-sensitive, so any value other than "string" or "node" throws
   * IllegalArgumentException.
   */
  fun setFormat(format: String) {
    this.format = ENodeFormat.valueOf(format)
  }
}
