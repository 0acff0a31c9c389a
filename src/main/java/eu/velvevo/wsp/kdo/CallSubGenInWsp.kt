/*
 * Runs a workspace module's static generator as a sub-generation of the current generation
 * context, writes its output under folderDestUri, and reports its outcome. callSubGen finds the
 * module from srcRoot's item type and borrows a generator from it. It then sets up a ThreadGen
 * with the properties, skin and this object as callback, and runs it. During the run,
 * onProgressGen records the final destination folder and home path before the destination closes.
 * After it closes, it reads the status and may publish the sub-generator's traces. The fields must
 * be set before callSubGen runs, since callSubGen and the callback share them.
 */
package eu.velvevo.wsp.kdo

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.ge.generator.base.GenTraceXmlParser
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.paths.SrcFeaturePaths
import com.velvevo.src.feature.uris.SrcFeatureUris
import eu.velvevo.fw.log.ILogMsg
import eu.velvevo.fw.log.ILogMsg.LogType
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.log.LogMsg
import eu.velvevo.gen.IGenStatic
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.gen.DoSiteStaticMgr
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.module.gen.IModuleGen
import eu.velvevo.wsp.module.gen.ThreadGen
import eu.velvevo.wsp.module.gen.ThreadGen.ICallback.StepGen
import eu.velvevo.wsp.objecttype.IItemType
import eu.velvevo.xml.parser.PoolXmlReader
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.util.HashMap

open class CallSubGenInWsp private constructor(
  val srcRoot:ISrcNode,
  val eltRoot:Element?,
  val cdGen:String,
  val folderDestUri:String,
  val c:DoCtx) : ThreadGen.ICallback {

  /**
   * Each entry is applied as a property on the sub-generator before its destination is
   * initialised.
   */
  val subGenProps: HashMap<String, Any?> = HashMap()
  /**
   * Cleanup also needs finalFolderDest, which only the beforeCloseDest callback sets.
   */
  var postClearAllExceptHomeFile = false
  var publishSubGenTraces = true
  var inheritSubGenStatus = false
  var customSkinPath: String? = null
  /**
   * finalFolderDest and finalHomeUri are filled in by onProgressGen at beforeCloseDest; the home
   * path is stored with a leading "/".
   */
  var finalFolderDest:ISrcNode? = null
  var finalHomeUri:String? = null

  open fun callSubGen():String? {
    // Under a dynamic generator nothing is run and null is returned.
    if (c.getGenerator().isDynGen()){
      return null
    }

    val wsp = srcRoot.getAspect<IHWorkspace>(IWspSrc.WORKSPACE_ASPECT_TYPE)
    val itemType = srcRoot.getAspect<IItemType>(IWspSrc.ITEMTYPE_ASPECT_TYPE)
    // The module id is "gen_" plus cdGen, for example "gen_pdf" for cdGen "pdf".
    val module = itemType?.getModule("gen_$cdGen") as IModuleGen?
    if (module==null){
      c.getGenerator().logWarning("Generator '$cdGen' not found for src '${srcRoot.srcUri}', itemType: $itemType",)
      return null
    }
    val threadGen = ThreadGen()

    // The generator popped here is returned to the module in the finally block on every path after
    // this point.
    val gen = try{
      module.popStaticGenerator(wsp)
    } catch (e:Exception){
      c.getGenerator().logWarning(e, "Generator '$cdGen' is not a static generator" )
      return null
    }
    try {
      val subCtx = module.createContext(srcRoot, eltRoot, null)
      threadGen.setProps(module, gen, subCtx)
      threadGen.setCallback(this)
      if (customSkinPath.isNullOrEmpty()==false) {
        // The skin path is resolved relative to srcRoot.
        val vSkinSrc = SrcFeaturePaths.findNodeByPath(srcRoot, customSkinPath, false)
        threadGen.setCustomSkin(vSkinSrc.srcUri, vSkinSrc)
      }
      subGenProps.forEach{ k, v -> threadGen.getGen().setProperty(k, v)}
      // The site manager must be a DoSiteStaticMgr, otherwise the cast throws and the error is
      // published.
      val vDestFolder = c.getSiteMgr().let{(it as DoSiteStaticMgr).pageSrcNodeMaker(folderDestUri)}
      gen.setDestRoot(vDestFolder)
      // The sub-generation runs only when the destination initialises, but the URI below is
      // returned either way.
      if (gen.initDestination()) {
        threadGen.call()

        if (postClearAllExceptHomeFile && finalFolderDest!=null){
          removeDst(finalFolderDest!!, finalHomeUri)
        }
      }

      // For example, folderDestUri "/out" and finalHomeUri "/index.html" give "/out/index.html";
      // with no home path the result is "/out".
      return finalHomeUri?.let {  "${folderDestUri}${it}" }
          ?:folderDestUri
    } catch (e:Exception){
      LogMgr.publishException(e)
    } finally {
      module.freeGenerator(gen)
    }

    return null
  }

  override fun onProgressGen(threadGen:ThreadGen, step:StepGen?) {
    if (step == StepGen.beforeCloseDest){
      finalFolderDest = threadGen.getGen().getDestRoot()
      finalHomeUri = threadGen.getGen().destHomePath?.let {
        if (it.startsWith("/")) it else "/$it"
      }
    } else if (step == StepGen.afterCloseDest){
      // A failure to read the status counts as 4, so traces are still published.
      val vStatus =
      try {
        threadGen.getGen().getDestStatus()
      } catch(e:Exception){
        LogMgr.publishException(e)
        4
      }
      // Statuses below 3 publish nothing. With inheritSubGenStatus, 3 gives Warning and anything
      // above 3 gives FatalError; otherwise only 4 and 5 publish, as Warning.
      if (vStatus>=3){
        if (inheritSubGenStatus){
          var vLogType = LogType.Warning
          if (vStatus>3) {
            vLogType = LogType.FatalError
          }
          publishSubGenTraces(threadGen.getGen(), vLogType)
        } else {
          when(vStatus) {
            4,
            5 -> publishSubGenTraces(threadGen.getGen(), LogType.Warning)
          }
        }
      }
    }
  }

  /**
   * Without trace publishing, only the summary message is published. With it, the summary is
   * published once for each message parsed from the trace, with that message as parent, and
   * nothing is published when the trace's contentStatus is not 1.
   */
  protected fun publishSubGenTraces(pSubGen: IGenStatic, pLogType: LogType?) {
    val vGenErrorMsg: ILogMsg = LogMsg("Anomaly in the generation of the sub-generator '%s' (in %s).", pLogType, cdGen, folderDestUri)
    if (publishSubGenTraces) {
      val vTrace = pSubGen.getTraceSrc()
      if (vTrace.getContentStatus() == 1) {
        val vGenTraceParser = GenTraceXmlParser()
        val vXmlR = PoolXmlReader.singleton().popXmlReader(false)
        try {
          val vIn = vTrace.newInputStream(false)
          vIn.use {
            vGenTraceParser.initSaxHandlerForRoot(vXmlR)
            vXmlR.parse(InputSource(vIn))
            for (vMsg in vGenTraceParser.getMessages()) {
              // The same summary object is reused, so each publish replaces the previous parent.
              vGenErrorMsg.parentMsg = vMsg
              LogMgr.publishMessage(vGenErrorMsg)
            }
          }
        } catch (e:Exception) {
          val vMsg = LogMsg(e)
          vGenErrorMsg.parentMsg =vMsg
          LogMgr.publishMessage(vMsg)
        } finally {
          // The pooled reader is given back whether or not parsing succeeded.
          PoolXmlReader.singleton().freeXmlReader(vXmlR)
        }
      }
    } else {
      LogMgr.publishMessage(vGenErrorMsg)
    }
  }
  /**
   * A node that passes the ancestor-or-same check against excludeSrcUri is kept and its children
   * are visited; any other node, or src itself when excludeSrcUri is null, is removed.
   */
  protected fun removeDst(src:ISrcNode, excludeSrcUri:String?):Boolean {
    if(excludeSrcUri != null && SrcFeatureUris.isAncestorOrSameUri(src.getSrcUri(), excludeSrcUri)) {
      var vResult = true

      src.listChildrenNodes(null)?.forEach{
        // The infix and does not short-circuit, so every child is tried even after a failure, and
        // the result is true only if all removals succeed.
        vResult = vResult and removeDst(it, excludeSrcUri)
      }
      return vResult
    } else {
      return src.removeSrc()
    }
  }

  companion object {
    /**
     * The constructor is private, so instances are created only through this factory.
     */
    fun new_(srcRoot:ISrcNode, eltRoot:Element?, cdGen:String, folderDestUri:String, c:DoCtx):CallSubGenInWsp {
      return CallSubGenInWsp(srcRoot, eltRoot,cdGen, folderDestUri, c)
    }
  }
}
