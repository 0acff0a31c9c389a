/*
 * An Ant task that evaluates one XPath over each nested XML resource and adds the matches to a set
 * kept in a dialog variable. The nested collections come from add() and the attributes from the
 * setters before execute() runs. Matches are stored either as node value strings or as the nodes
 * themselves, depending on format.
 */
package eu.velvevo.wsp.ant

import com.velvevo.m.co.ant.AntResourceSrcNode
import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.xml.xalan.utils.PrefixResolver
import eu.velvevo.xml.xalan.utils.PrefixResolverStatic
import eu.velvevo.xml.xpath.XPath
import eu.velvevo.xml.xpath.XPathContext
import org.apache.tools.ant.BuildException
import org.apache.tools.ant.Project
import org.apache.tools.ant.taskdefs.MatchingTask
import org.apache.tools.ant.types.ResourceCollection
import org.apache.tools.ant.types.resources.Resources
import org.w3c.dom.Document
import java.util.HashSet

class IndexNodesTask : MatchingTask() {
  private enum class ENodeFormat {
    string, node;
  }

  private var resources: Resources? = null
  private var xpath: String? = null
  private var xpathNs: String? = null
  private var toDialogVar: String? = null
  private var format = ENodeFormat.string
  private var skipOnXmlParsingFailed = true

  @Throws(BuildException::class)
  override fun execute() {
    val vProject = project
    val vDialog = vProject.getReference("vDialog") as IDialog?
    val vRes = resources ?: return super.execute()
    val finalXpath = xpath ?: throw BuildException("No `xpath`")
    val finalValVar = toDialogVar ?: throw BuildException("No `toDialogVar`")
    if (vDialog == null) {
      throw BuildException("No `vDialog` in execution context")
    }
    // A null or empty xpathNs uses the default resolver; otherwise the declaration string is
    // parsed into a static resolver.
    val finalPrefixResolver: PrefixResolver = if (xpathNs == null || xpathNs!!.isEmpty()) PrefixResolver.DEFAULT else PrefixResolverStatic().apply { this.parseNsDecl(xpathNs!!) }
    val vXP = XPath.createXPath(finalXpath, null, finalPrefixResolver, 0)
    val itcfAntRes = vRes.iterator()
    var vObject: Any?
    var vResults = vDialog.getVar(finalValVar) as? MutableSet<Any>
    // A non-set value cast to null or an empty set is replaced by a new HashSet. A non-empty
    // existing set is appended to, so results build up over repeated runs.
    if (vResults == null || vResults.isEmpty()) {
      vResults = HashSet<Any>()
      vDialog.setVar(finalValVar, vResults)
    }
    while (itcfAntRes.hasNext()) {
      vObject = itcfAntRes.next()
      // A resource of any other type throws ClassCastException here, outside the try, and ends
      // execute.
      val vAntRes = vObject as AntResourceSrcNode
      val srcNode = vAntRes.srcNode
      if (srcNode.contentStatus == 1) {
        try {
          var vDoc: Document? = null
          try {
            vDoc = SrcFeatureCachedObjects.getDom(srcNode as ISrcContent, true)
          } catch (ex: Exception) {
            // When skipping is off, the parse error goes to the outer catch, which logs it and
            // moves on to the next resource.
            if (skipOnXmlParsingFailed) {
              this.log("Skipping " + srcNode.srcUri + ": it is not a well formed xml file.", Project.MSG_VERBOSE)
              continue
            } else {
              throw ex
            }
          }
          val context = XPathContext()
          val vXPEvalResult = vXP.execute(context, vDoc!!)
          // Result types -1 and 0 add nothing.
          if (vXPEvalResult.type == -1 || vXPEvalResult.type == 0) {
            continue
          }
          if (vXPEvalResult.type == 4) {
            val vSNI = vXPEvalResult.nodeset()
            var vNCAtD = vSNI.nextNode()
            while (vNCAtD != null) {
              // In string format a node whose nodeValue is null, such as a DOM element, is not
              // added.
              vObject = if (format == ENodeFormat.string) vNCAtD.nodeValue else vNCAtD
              if (vObject != null) vResults.add(vObject)
              vNCAtD = vSNI.nextNode()
            }
          } else {
            // For other result types, string format casts the result to type 3. Node format keeps
            // only the first node of nodeset(), if there is one.
            if (format == ENodeFormat.string) {
              vObject = vXPEvalResult.castToType(3, context)
            } else {
              val vSNI = vXPEvalResult.nodeset()
              vObject = if (vSNI != null) vSNI.nextNode() else null
            }
            if (vObject != null) {
              vResults!!.add(vObject)
            }
          }
        } catch (ex: Exception) {
          LogMgr.addMessage(ex, "Unable to indexNodes in '%s'", null, srcNode.srcUri)
          this.log(LogMgr.getMessage(ex).readAsTextFormat(true), Project.MSG_ERR)
        }
      }
    }
  }

  fun add(pRc: ResourceCollection?) {
    if (pRc == null) return
    val vcfAntRes: Resources
    // The first collection creates a caching Resources container, and later calls append to it.
    if (resources == null) {
      vcfAntRes = Resources()
      vcfAntRes.isCache = true
      resources = vcfAntRes
    } else {
      vcfAntRes = resources!!
    }
    vcfAntRes.add(pRc)
  }

  fun setXpath(xpath: String?) {
    this.xpath = xpath
  }

  fun setXpathNs(xathNs: String?) {
    xpathNs = xathNs
  }

  fun setToDialogVar(toDialogVar: String?) {
    this.toDialogVar = toDialogVar
  }

  fun setSkipOnXmlParsingFailed(pSkipOnXmlParsingFailed: Boolean) {
    skipOnXmlParsingFailed = pSkipOnXmlParsingFailed
  }

  fun setFormat(format: String) {
    // Only the exact names "string" and "node" are accepted; anything else throws
    // IllegalArgumentException.
    this.format = ENodeFormat.valueOf(format)
  }
}
