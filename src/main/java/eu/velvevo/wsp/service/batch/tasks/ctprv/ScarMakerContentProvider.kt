/*
 * Builds the zip body sent by SendRequestTask from a map of archive paths to blobs. Callers fill
 * the map with addFile and configure the workspace type with setWspType and addWspOption.
 * getContent then adds an optional .wsporigin file holding the root source URI. It also adds an
 * optional .wspmeta file whose workspace type and options are resolved against the universe's
 * repository pack manager. Finally it zips every entry into an in-memory blob.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv

import com.velvevo.src.ISrcNode
import com.velvevo.src.helpers.util.SrcNodeFromBlob
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding

import eu.velvevo.fw.initapp.ScVersion
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.pools.PoolBuffers
import eu.velvevo.commons.stream.bytes.BlobBytes
import eu.velvevo.fw.stream.bytes.IBlob
import eu.velvevo.fw.stream.bytes.IByteStream
import eu.velvevo.fw.stream.bytes.OutputStreamBlob
import com.velvevo.serializer.simple.IXmlWriter
import com.velvevo.serializer.simple.XmlWriterAppendable
import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.wsp.pack.IPackMgr
import eu.velvevo.wsp.pack.IWspOptionDef
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.repos.wspmeta.WspMeta
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask

import java.nio.charset.StandardCharsets

class ScarMakerContentProvider (val rootSrcUri: String?) : SendRequestTask.IContentProvider {
	private var wspType: WspTypeInst? = null
    /**
     * Stays null until the first addWspOption call. While null, no option filtering happens and
     * the resolved type carries null options.
     */
    private var wspOptions: MutableList<IWspTypeRef>? = null
    /**
     * Because entries are keyed by path, a second addFile with the same path replaces the first.
     * getContent's generated .wsporigin and .wspmeta entries overwrite any caller file at those
     * paths.
     */
    private var files: MutableMap<String, IBlob> = HashMap<String, IBlob>()

    @Throws(Exception::class)
    override fun getContent(pBatchContext: BatchContext): IByteStream {
        val zipper = ZipperSrcFreeEncoding(ISrcNode.NULL, "", null, StandardCharsets.UTF_8.name())

        // Add .wsporigin
        if (rootSrcUri != null && rootSrcUri.length > 0) {
        	val vBuf = PoolBuffers.popStringBuilder()
        	val vWriter: IXmlWriter = XmlWriterAppendable(vBuf)
        	vWriter.writeOpenTag("wspOrigin")
        	vWriter.writeStartTag("root")
        	vWriter.writeAttribute("srcUri", rootSrcUri)
        	vWriter.writeEndEmptyTag()
        	vWriter.writeCloseTag("wspOrigin")
        	// Returns the pooled builder to the pool and encodes the text with Kotlin's default
        	// UTF-8.
        	files["/.wsporigin"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray())
        }
        // Add .wspmeta
        if (wspType != null) {
        	val vWspMeta = WspMeta()
        	val vRepos: IUniverse = pBatchContext.universe
        	// The type's own version becomes the minimum required version. Each requested option
        	// becomes a map of key, lang and minVersion, which searchWspType matches against.
        	vWspMeta.wspType = searchWspType(
        		vRepos,
        		wspType!!.key,
        		wspType!!.lang,
        		ScVersion(wspType!!.version),
        		wspOptions?.map { ref ->
        			mapOf(
        				"key" to ref.key,
        				"lang" to ref.lang,
        				"minVersion" to ScVersion(ref.version)
        			)
        		}
        	)
        	val vBuf = PoolBuffers.popStringBuilder()
        	vWspMeta.writeXml(XmlWriterAppendable(vBuf))
        	files["/.wspmeta"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray())
        }
        // Compute
        files.forEach { path, blob ->
            zipper.addManifest(SrcNodeFromBlob(path, blob))
        }
        val vOut = OutputStreamBlob()
        zipper.zipSrcNode(ISrcNode.NULL, null, vOut)
        return vOut
    }

    fun setWspType(wspType: WspTypeInst) {
        this.wspType = wspType
    }

    fun addWspOption(wspOption: IWspTypeRef) {
        // Creates the list lazily on the first option.
        wspOptions?.add(wspOption) ?: run {
            wspOptions = ArrayList<IWspTypeRef>()
            wspOptions!!.add(wspOption)
        }
    }

    fun addFile(filePath: String, blob: IBlob) {
        files[filePath] = blob
    }

    private fun searchWspType(pRepos: IUniverse, key: String, lang: String, minVersion: ScVersion,
                                optionsRequested: List<Map<String, Comparable<String>>>?): IWspTypeInst {
        val vRepos = pRepos.getService("repos") as IRepositoryHandler?
            ?: throw LogMgr.newException("Svc 'repos' not found in universe '" + pRepos.universeCode + "'")
        val vPackMgr: IPackMgr = vRepos.repository.packMgr
        val vWspTypeDef = vPackMgr.findWspTypeDef(key, lang, null, minVersion, false)
        var vOptions: ArrayList<IWspOptionDef>? = null
        if (optionsRequested != null) {
            vOptions = ArrayList(optionsRequested.size)
            // For each option the type definition offers, the loop scans the requests for one with
            // the same key. That request's lang must be absent or equal to the option's. The
            // option is skipped for that request if the requested minVersion is higher, for
            // example 2.0 requested against option version 1.5. The first acceptable request adds
            // the option once and stops the scan. Requests that match no option are silently
            // ignored.
            for (vOptDefCur in vWspTypeDef.findOptions()) {
                for (vOptRequest in optionsRequested) {
                    if (vOptRequest["key"] == vOptDefCur.key) {
                        if (vOptRequest["lang"] == null || vOptRequest["lang"] == vOptDefCur.lang) {
                            if (vOptRequest["minVersion"] != null && (vOptRequest["minVersion"] as ScVersion).compareTo(vOptDefCur.version) > 0) continue
                            vOptions.add(vOptDefCur)
                            break
                        }
                    }
                }
            }
        }
        // Options are null when none were requested, and an empty list when options were requested
        // but none matched.
        return WspTypeInst(vWspTypeDef, vOptions)
    }

}
