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
import eu.velvevo.wsp.pack.IWspOptionDef
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.repos.wspmeta.WspMeta
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.batch.tasks.SendRequestTask

import java.nio.charset.StandardCharsets

/**
 * Classe qui fournit le scar au format ByteStream.
 *
 * @param rootSrcUri la valeur de la racine logique qui est utilisée lors de la réponse
 * d'une création de SCAR.
 */
class ScarMakerContentProvider(
  val rootSrcUri: String?
) : SendRequestTask.IContentProvider {

  private var wspType: WspTypeInst? = null
  private var wspOptions: MutableList<IWspTypeRef>? = null

  private var files: MutableMap<String, IBlob> = HashMap()


  /**
   * On construit un ByteStream depuis un WspType, une liste d'options et une racine logique a utilisé
   * si la racine logique n'existe pas, ne pas l'indiquer
   *
   * @param pBatchContext le contexte du batch, utilisé pour accéder à l'univers
   * @return le content contenant toutes les informations nécessaires au wspType sous la forme de zip
   */
  override fun getContent(pBatchContext: BatchContext): IByteStream {
    val zipper = ZipperSrcFreeEncoding(ISrcNode.NULL, "", null, StandardCharsets.UTF_8.name())

    // fichier .wsporigin
    if (!rootSrcUri.isNullOrEmpty()) {
      val vBuf = PoolBuffers.popStringBuilder()
      XmlWriterAppendable(vBuf).apply {
        writeOpenTag("wspOrigin")
        // On écrit la balise racine logique
        writeStartTag("root")
        writeAttribute("srcUri", rootSrcUri)
        writeEndEmptyTag()

        writeCloseTag("wspOrigin")
      }
      // The XML is encoded as UTF-8 to match the encoding the zipper was built with.
      this.files["/.wsporigin"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vBuf).toByteArray(Charsets.UTF_8))
    }

    // Fichier .wspmeta
    this.wspType?.also {// Si le wspType existe
      val wspMetaFile = WspMeta()
      // Each option is passed as a map with "key", "lang" and "minVersion", and searchWspType
      // reads exactly these keys.
      wspMetaFile.wspType = searchWspType(pBatchContext.universe, it.key, it.lang, ScVersion(it.version), this.wspOptions?.stream()?.map {opts ->
        mapOf<String, Comparable<String>>("key" to opts.key, "lang" to opts.lang, "minVersion" to ScVersion(opts.version))
      }?.toList())
      val vSb = PoolBuffers.popStringBuilder()
      val writer: IXmlWriter = XmlWriterAppendable(vSb)
      wspMetaFile.writeXml(writer)
      this.files["/.wspmeta"] = BlobBytes(PoolBuffers.getStringAndFreeStringBuilder(vSb).toByteArray(Charsets.UTF_8))
    }

    // Entries are written in map iteration order, so a path added through addFile with
    // "/.wsporigin" or "/.wspmeta" is replaced by the generated file.
    this.files.forEach { (path, blob) ->
      zipper.addManifest(SrcNodeFromBlob(path, blob))
    }

    val result = OutputStreamBlob()
    zipper.zipSrcNode(ISrcNode.NULL, null, result)

    return result
  }

  fun setWspType(wspType: WspTypeInst) {
    this.wspType = wspType
  }

  fun addWspOption(wspOption: IWspTypeRef) {
    if (this.wspOptions == null) {
      this.wspOptions = mutableListOf()
    }
    // The list is created lazily on the first add, so it is null until an option is added.
    this.wspOptions!!.add(wspOption)
  }

  fun addFile(filePath: String, blob: IBlob) {
    this.files[filePath] = blob
  }

  /**
   * Fonction que l'on utilise pour rechercher un wspType précis dans le gestionnaire de packs
   *
   * @param pUniverse     l'univers dans lequel on recherche un Repositories
   * @param pWspTypeKey   la clé du WSPType dont on cherche la version
   * @param pWspTypeLang  la langue de la recherche de la version du WSPType
   * @param pMinWspType   On recherche la version du wspType qui dépasse la version pMinWspType
   * @param pMinOptions   les options demandées (clé, langue et version minimale)
   *
   * @return le WSPType pour pré-remplir le wspMeta par défaut
   *
   * @throws Exception si le service de repositories n'est pas trouvé
   */
  private fun searchWspType(
    pUniverse: IUniverse,
    pWspTypeKey: String,
    pWspTypeLang: String,
    pMinWspType: ScVersion?,
    pMinOptions: List<Map<String, Comparable<String>>>?
  ): IWspTypeInst {
    // The "repos" service must be present, otherwise an exception is thrown and getContent fails.
    val vSvcRepos = pUniverse.getService<IRepositoryHandler>("repos")
      ?: throw LogMgr.newException("Svc 'repos' not found in universe '${pUniverse.universeCode}'")
    val packsMgr = vSvcRepos.repository.packMgr

    // The options are taken from this found definition, so they are limited to what this workspace
    // type declares.
    val wspTypeDef = packsMgr.findWspTypeDef(pWspTypeKey, pWspTypeLang, null, pMinWspType, false)
    // With no requested options the list stays null instead of empty, and WspTypeInst receives
    // null.
    val options = pMinOptions?.let { optionsList ->
      val optionsFound: MutableList<IWspOptionDef> = ArrayList(optionsList.size)
      for (optionDef in wspTypeDef.findOptions()) {
        // On vérifie qu'une option ne correspond qu'à une seule option demandée.
         for (pOptionRequested in optionsList) {
          if (pOptionRequested["key"] == optionDef.key) {
            // A request with no "lang" entry matches an option of any language.
            if (pOptionRequested["lang"] != null && pOptionRequested["lang"] != optionDef.lang) continue
            // An option is skipped when the requested minimum version is greater than the option's
            // version, so an equal version still matches.
            if (pOptionRequested["minVersion"] != null && pOptionRequested["minVersion"] as ScVersion > optionDef.version) continue
              optionsFound.add(optionDef)
              // The break stops at the first matching request, so each found option is added at
              // most once even if several requests name its key.
              break
            }
       }
      }
      optionsFound
    }
    return WspTypeInst(wspTypeDef, options)
  }
}
