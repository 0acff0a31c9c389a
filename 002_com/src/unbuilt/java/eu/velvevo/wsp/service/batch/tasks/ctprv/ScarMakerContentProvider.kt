/*
 * Builds a SCAR archive as a byte stream for a send-request task. Callers register files, a
 * workspace type and its options, and then getContent zips them. getContent puts the generated
 * "/.wsporigin" and "/.wspmeta" entries into the same file map, so they replace any file added
 * under those paths and stay in the map for later calls. searchWspType resolves the stored type
 * and options against the repository service of the batch context's universe.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.uris.SrcFeatureUris
import com.velvevo.src.helpers.util.SrcNodeFromBlob
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding

import eu.velvevo.fw.initapp.ScVersion
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.pools.PoolBuffers
import eu.velvevo.commons.stream.bytes.BlobBytes
import eu.velvevo.fw.stream.bytes.IBlob
import eu.velvevo.fw.stream.bytes.IByteStream
import eu.velvevo.fw.stream.bytes.OutputStreamBlob
import com.velvevo.serializer.simple.XmlWriterAppendable
import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.core.universe.IUniverse
import eu.velvevo.wsp.pack.IWspOptionDef
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.repos.wspmeta.WspMeta
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask

import java.nio.charset.StandardCharsets
import java.util.ArrayList

class ScarMakerContentProvider(val rootSrcUri: String?): SendRequestTask.IContentProvider {

    private var wspType: WspTypeInst? = null

    private var wspOptions: MutableList<IWspTypeRef>? = null

    /**
     * Keyed by path inside the archive; adding the same path again replaces the earlier blob.
     */
    private val files: MutableMap<String, IBlob> = hashMapOf()

    override fun getContent(pBatchContext: BatchContext): IByteStream {
        val vZipper = ZipperSrcFreeEncoding(ISrcNode.NULL, "", null, StandardCharsets.UTF_8.name())
        // Written only for a non-null, non-empty URI: one wspOrigin element holding an empty root
        // element whose srcUri attribute carries the URI.
        rootSrcUri.takeIf { !it.isNullOrEmpty() }?.let { rootSrcUri ->
            val vBuf = PoolBuffers.popStringBuilder()
            val vXmlW = XmlWriterAppendable(vBuf)
            vXmlW.writeOpenTag("wspOrigin")
            vXmlW.writeStartTag("root")
            vXmlW.writeAttribute("srcUri", rootSrcUri)
            vXmlW.writeEndEmptyTag()
            vXmlW.writeCloseTag("wspOrigin")
            // getStringAndFreeStringBuilder hands the pooled builder back, so vBuf must not be
            // used afterwards; Kotlin's toByteArray encodes as UTF-8.
            files["/.wsporigin"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray())
        }
        wspType?.let { pWspType ->
            val vWspMeta = WspMeta()
            val universe = pBatchContext.universe
            val key = pWspType.key
            val lang = pWspType.lang
            val version = pWspType.version
            // Stays null when no option was ever added, so searchWspType passes null options
            // rather than an empty list.
            val optionsRequired = wspOptions?.map { optionToMap(it) }
            // The stored version acts as the minimum version accepted by the lookup.
            vWspMeta.wspType = searchWspType(universe, key, lang, ScVersion(version), optionsRequired)
            val vBuf = PoolBuffers.popStringBuilder()
            val vXmlW = XmlWriterAppendable(vBuf)
            vWspMeta.writeXml(vXmlW)
            files["/.wspmeta"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray())
        }
        files.forEach { (filePath, blob) ->
            val vNode = SrcNodeFromBlob(filePath, blob)
            val parent = SrcFeatureUris.extractParentFromUri(filePath).trimStart('/')
            // Example: a parent of "/a/b" becomes "a/b/", and an empty parent gives "", so every
            // non-empty reference ends with exactly one slash and has no leading slash.
            val vManifestRef = parent.takeIf { it.isNotEmpty() }?.trimEnd('/')?.plus("/") ?: ""
            vZipper.addManifest(vNode, vManifestRef)
        }
        val vResult = OutputStreamBlob()
        // The whole archive is written into a fresh OutputStreamBlob, which is returned as the
        // content.
        vZipper.zipSrcNode(ISrcNode.NULL, null, vResult)
        return vResult
    }

    /**
     * Set the [WspTypeInst] of the content of the SCAR
     * @param[wspType] [WspTypeInst] to set in the content of the SCAR
     */
    fun setWspType(wspType: WspTypeInst) {
        this.wspType = wspType
    }

    /**
     * Add a wsp option to the content of the SCAR
     * @param[wspOption] [IWspTypeRef] to add to the content of the SCAR
     */
    fun addWspOption(wspOption: IWspTypeRef) {
        // Created lazily, so wspOptions stays null until the first option arrives.
        if (wspOptions == null) wspOptions = arrayListOf()
        wspOptions?.add(wspOption)
    }

    /**
     *
     * Add a file to the content of the SCAR
     * @param[filePath] the file path in the SCAR. When starting by '/.' it is an automatically generated file like "/.wspmeta"
     * @param[blob] the blob that is the file to add to the SCAR
     */
    fun addFile(filePath: String, blob: IBlob) {
        files[filePath] = blob
    }

    private fun searchWspType(
            universe: IUniverse,
            key: String,
            lang: String,
            minVersion: ScVersion,
            optionsRequired: List<Map<String, Any?>>?
    ): IWspTypeInst {
        // A missing "repos" service aborts the build with an exception naming the universe code.
        val svcRepo = universe.getService("repos") as IRepositoryHandler?
                ?: throw LogMgr.newException("Svc 'repos' not found in universe '${universe.universeCode}'")
        val packsMgr = svcRepo.repository.packMgr
        val wst = packsMgr.findWspTypeDef(key, lang, null, minVersion, false)
        val wsos: ArrayList<IWspOptionDef>? = if (optionsRequired != null) {
            val wsos = ArrayList<IWspOptionDef>(optionsRequired.size)
            val it: List<IWspOptionDef> = wst.findOptions()
            // Keep each available option matching a requested key, optional lang and minimum version
            for (wso in it) {
                for (oReq in optionsRequired) {
                    if (oReq["key"] == wso.key) {
                        if (oReq["lang"] == null || oReq["lang"] == wso.lang) {
                            // Accepts when the request has no minVersion or minVersion is not
                            // above the option's version; for example, min 2.0 against option 1.5
                            // makes the inner test true and rejects it.
                            if ((oReq["minVersion"] as ScVersion?)?.let { it > wso.version } != true) {
                                wsos.add(wso)
                                // The break keeps each available option from being added more than
                                // once, even when several requests match it.
                                break
                            }
                        }
                    }
                }
            }
            wsos
        } else null
        return WspTypeInst(wst, wsos)
    }

    /**
     * The version is wrapped in ScVersion so searchWspType can compare it; a null lang means any
     * language matches.
     */
    private fun optionToMap(wspOption: IWspTypeRef): Map<String, Any?> = mapOf(
            "key" to wspOption.key,
            "lang" to wspOption.lang,
            "minVersion" to ScVersion(wspOption.version)
    )

}
