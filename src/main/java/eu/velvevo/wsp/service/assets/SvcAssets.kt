/*
 * Maps workspace-type packs and skin packs to directories under dirRoot and to URLs under urlRoot,
 * copying pack content into those directories when needed. Every asset path starts with a category
 * segment (lib-sc, lib-md or an escaped skin class) and a key segment, followed by an optional
 * language segment and a version fragment. The URL getters build the relative path, and buildUrl
 * returns a URL only when that path exists on disk; for wsp packs a miss triggers tryDeployPack
 * and one retry. startSvc fetches the pack manager and skin pack service, registers listeners and
 * queues a first deployment, after which listener callbacks deploy newly added packs.
 * listAllAssets, listAssetsFromPacks and cleanupAsset let a dialog compare what is on disk with
 * what packs declare, and delete assets.
 */
package eu.velvevo.wsp.service.assets

import com.velvevo.m.ge.generator.web.IAssetsProvider
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove
import eu.velvevo.fw.initapp.ScVersion
import eu.velvevo.fw.log.LogMgr
import eu.velvevo.fw.log.TraceMgr
import eu.velvevo.fw.log.TracePoint
import eu.velvevo.fw.util.collections.ListFilterBase
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.commons.util.path.PathUtils
import eu.velvevo.core.dialog.IContext
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.gen.IGen
import eu.velvevo.src.impl.path.mini.PathMiniFactory
import eu.velvevo.wsp.pack.IPack
import eu.velvevo.wsp.pack.IPackListener
import eu.velvevo.wsp.pack.IPackMgr
import eu.velvevo.wsp.pack.IWspTypeDef
import eu.velvevo.wsp.pack.impl.PackMgrProxied
import eu.velvevo.wsp.repos.IRepositoryHandler
import eu.velvevo.wsp.service.skinpack.SkinPack
import eu.velvevo.wsp.service.skinpack.SvcSkinPack
import eu.velvevo.wsp.wspsvc.skinset.SkinWsp
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import kotlin.io.path.name

class SvcAssets : SvcBase(), IAssetsProvider, IPackListener, SvcSkinPack.ISkinPackListener {
  /** If true, asset paths contain a language segment ([UNDEF_LANG_zxx] when the language is undefined). */
  var withLang = true

  /**
   * Base of every returned URL; buildUrl inserts a '/' after it unless it already ends with one.
   */
  lateinit var urlRoot: String

  /**
   * Root of all deployed assets; startSvc creates it when absent, and deployment and lookups
   * resolve against it.
   */
  lateinit var dirRoot: Path

  /**
   * Set by startSvc from the "repos" service; while null, wsp pack deployment and listing do
   * nothing.
   */
  var wspPackMgr: IPackMgr? = null

  var svcSkinPack: SvcSkinPack? = null

  /**
   * Returns null when the owner has no key, otherwise lib-sc/key/lang/versionFragment if it
   * exists, deploying a matching installed pack and retrying once when the pack manager is shared;
   * tryDeployPack receives the raw owner language, not the zxx substitute.
   */
  override fun getUrlForLibSc(pGen: IGen, pContext: IContext, assetsUsed: MutableList<CharSequence>?): String? {
    val wspTypeKey = pGen.getOwnerKey() ?: return null
    // A null or blank owner language becomes zxx, so owner language "" gives lib-sc/key/zxx/...;
    // with withLang false the empty segment adds no directory level.
    val wspTypeLang = if (withLang) pGen.getOwnerLang().takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx else ""
    val wspTypeVersion = pGen.getOwnerVersion()

    // building path (standard structure of the urlAssets components)
    var path = Paths.get("lib-sc", wspTypeKey, wspTypeLang, getToPathFrag(wspTypeVersion))

    // building url
    val url = buildUrl(path, assetsUsed) ?: (if (tryDeployPack(wspTypeKey, pGen.getOwnerLang(), wspTypeVersion)) buildUrl(path, assetsUsed) else null)
    return url
  }

  /**
   * Same lookup as getUrlForLibSc, but the key segment joins key and generator code, e.g. key "k"
   * and generator "g" give lib-md/k_g/lang/versionFragment.
   */
  override fun getUrlForLibMd(pGen: IGen, pContext: IContext, assetsUsed: MutableList<CharSequence>?): String? {
    val wspTypeKey = pGen.getOwnerKey() ?: return null
    val wspTypeLang = if (withLang) pGen.getOwnerLang().takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx else ""
    val wspTypeVersion = pGen.getOwnerVersion()

    // building path (standard structure of the urlAssets components)
    var path = Paths.get("lib-md", wspTypeKey + "_" + pGen.getGeneratorCode(), wspTypeLang, getToPathFrag(wspTypeVersion))

    // building url
    val url = buildUrl(path, assetsUsed) ?: (if (tryDeployPack(wspTypeKey, pGen.getOwnerLang(), wspTypeVersion)) buildUrl(path, assetsUsed) else null)
    // The message is built only when the trace point is enabled, so a disabled trace costs one
    // check.
    if (sTraceLibMd.isEnabled) sTraceLibMd.publishDebug(
      """getUrlForLibMd: wspTypeKey=$wspTypeKey, genCode=${pGen.getGeneratorCode()}, lang=$wspTypeLang
					|=>=> path=$path, urlReturned=$url""".trimMargin()
    )
    return url
  }

  /**
   * Builds an url to access the skin inside the wsp pack that contains it: the wsp options of the skin are used,
   * or the wspType of the workspace when no option key is set.
   *
   * @param skin the skin
   * @param assetsUsed a list for the assets needed for the document, if not null, this method find that the asset used is present and add it to the list.
   *
   * @return the url
   */
  fun getUrlForSkinInWspPack(skin: SkinWsp, assetsUsed: MutableList<CharSequence>?): String? {
    // wspTypeKey and wspTypeLang are for the global path
    var wspTypeKey = skin.wspOptionKey
    // If an option key is set but its version is null, the wspTypeVersion!! below throws.
    var wspTypeVersion = skin.wspOptionVersion
    var wspTypeLang = skin.wspOptionLang
    // Without an option key all three values come from the workspace's wspType, replacing any
    // option version or language that was set.
    if (wspTypeKey == null) {
      val lWsp = skin.skinSet.svcWspSvcSkinSet.workspace
      val lWspType = lWsp.wspType
      wspTypeKey = lWspType.key
      wspTypeVersion = lWspType.version
      wspTypeLang = lWspType.lang
    }

    // we use the special method with all these values
    return getUrlForSkinInWspPack(wspTypeKey, wspTypeLang, wspTypeVersion!!, skin.skinClass, skin.skinSet.skinSetCode, assetsUsed)
  }

  /**
   * Url of a skin deployed from a wsp pack: urlRoot/skinClass/wspTypeKey_skinSetCode/version or urlRoot/skinClass/wspTypeKey_skinSetCode/lang/version
   *
   * @param assetsUsed a list for the assets needed for the document, if not null, this method find that the asset used is present and add it to the list.
   * @return the url, or null if the asset is not deployed
   */
  fun getUrlForSkinInWspPack(
    wspTypeKey: String,
    wspTypeLang: String,
    wspTypeVersion: ScVersion,
    skinClass: String, skinSetCode: String, assetsUsed: MutableList<CharSequence>?
  ): String? {

    // building path (standard structure of the urlAssets components)
    var path = Paths.get(skinClass.escapeSkinClass(), wspTypeKey + "_" + skinSetCode, if (withLang) wspTypeLang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx else "", getToPathFrag(wspTypeVersion))

    // building url
    val url = buildUrl(path, assetsUsed) ?: (if (tryDeployPack(wspTypeKey, wspTypeLang, wspTypeVersion)) buildUrl(path, assetsUsed) else null)
    // Logs both the inputs and the resolved path so a null URL can be matched to the missing
    // directory.
    if (sTraceSkin.isEnabled) sTraceSkin.publishDebug(
      """getUrlForSkinInWspPack: key=$wspTypeKey, lang=$wspTypeLang, wspTypeVersion=$wspTypeVersion, skinClass=$skinClass, skinSetCode=$skinSetCode 
					|=> path=$path, urlReturned=$url""".trimMargin()
    )
    return url
  }

  /**
   * Skin packs use skinClass/skinSetCode/version with no language segment and the version's
   * toString, and there is no deploy fallback: a path not yet on disk gives null.
   */
  fun getUrlForSkinInSkinPack(skin: SkinPack.SkinClassInPack, assetsUsed: MutableList<CharSequence>?): String? {
    // building path (standard structure of the urlAssets components)
    var path = Paths.get(skin.skinClassCode.escapeSkinClass(), skin.skinSet.skinSetCode, skin.skinSet.skinSetVersion.toString())

    // building url
    val url = buildUrl(path, assetsUsed)
    if (sTraceSkin.isEnabled) sTraceSkin.publishDebug(
      """getUrlForSkinInSkinPack: skinClass=${skin.skinClassCode}, skinSetCode=${skin.skinSet.skinSetCode}, skinSetVersion=${skin.skinSet.skinSetVersion}
					|=> path=$path, urlReturned=$url""".trimMargin()
    )
    return url
  }

  /**
   * Walks exactly three directory levels below dirRoot and reports each third-level entry as
   * "a/b/c"; a plain file at the first or second level makes newDirectoryStream throw
   * NotDirectoryException.
   */
  fun listAllAssets(cb: (String) -> Unit) {
    val sb = StringBuilder(128)
    Files.newDirectoryStream(dirRoot, "*").use { dirs ->
      for (dir in dirs) {
        sb.append(dir.name).append('/')
        // Prefix lengths are saved so one builder is reused, truncating back after each child
        // instead of allocating strings per level.
        val len1 = sb.length
        Files.newDirectoryStream(dir, "*").use { dirs ->
          for (dir in dirs) {
            sb.append(dir.name).append('/')
            val len2 = sb.length
            Files.newDirectoryStream(dir, "*").use { dirs ->
              for (dir in dirs) {
                sb.append(dir.name)
                cb.invoke(sb.toString())
                // Cuts the builder back to "a/b/" before the next third-level name is appended.
                sb.setLength(len2)
              }
            }
            sb.setLength(len1)
          }
        }
        // Clears the builder before the next top-level directory.
        sb.setLength(0)
      }
    }
  }

  /**
   * Lists the asset paths that deployment would produce from pack declarations, without checking
   * the disk, so entries may name directories that were never written.
   */
  fun listAssetsFromPacks(cb: (String) -> Unit) {
    wspPackMgr?.listAllPacks(object : ListFilterBase<IPack>() {
      override fun add(pElem: IPack): Boolean {
        pElem.listWspTypeDef(object : ListFilterBase<IWspTypeDef>() {
          override fun add(pElem: IWspTypeDef): Boolean {
            for (skinClass in pElem.skinClasses ?: emptyList()) {
              for (skinSet in skinClass.skinSets ?: emptyList()) {
                // Skin sets without keyRes are skipped, matching deployWspPack, which cannot
                // locate their source.
                skinSet.keyRes ?: continue
                cb("${skinClass.code.escapeSkinClass()}/${pElem.key}_${skinSet.code}${if (withLang) "/" + (pElem.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else ""}/${getToPathFrag(pElem.version)}")
              }
            }
            // One lib-sc entry is emitted per type definition even if the pack has no
            // ui.doss/lib-sc content.
            cb("lib-sc/${pElem.key}${if (withLang) "/" + (pElem.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else ""}/${getToPathFrag(pElem.version)}")
            for (gen in pElem.generatorDefs ?: emptyList()) {
              cb("lib-md/${pElem.key}_${gen.code}${if (withLang) "/" + (pElem.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else ""}/${getToPathFrag(pElem.version)}")
            }
            return true
          }
        })
        return true
      }
    })
    // Skin pack entries carry no language segment, mirroring deploySkinPack.
    svcSkinPack?.skinPacks?.forEach {
      for (skinClass in it.skinClasses ?: emptyList()) {
        cb("${skinClass.skinClassCode.escapeSkinClass()}/${it.skinSetCode}/${it.skinSetVersion}")
      }
    }
  }

  /**
   * Returns null when dirRoot/path does not exist; otherwise records the relative path in
   * assetsUsed and returns urlRoot, a separator and the URL-formatted path.
   */
  private fun buildUrl(path: Path, assetsUsed: MutableList<CharSequence>?): String? {
    if(!Files.exists(dirRoot.resolve(path))) {
      return null
    }
    assetsUsed?.add(PathUtils.toPathFormat(path, StringBuilder()))
    // Capacity is only an estimate of 16 characters per path segment; the builder grows if needed.
    val url = StringBuilder(this.urlRoot.length + (path.getNameCount() * 16))
    url.append(this.urlRoot)
    if (!urlRoot.endsWith('/')) url.append('/')
    return PathUtils.toUrlFormat(path, url).toString()
  }

  /**
   * Only a shared (proxied) manager is searched here; otherwise the pack listener registered in
   * startSvc deploys packs. Matching requires an installed pack and equal key, version and
   * language, so a null language does not match "".
   */
  private fun tryDeployPack(wspTypeKey: String, lang: String? = "",  version: ScVersion): Boolean {
    if(isSharedWspPack() && wspPackMgr != null) {
      wspPackMgr?.inPacks { pack ->
        if(pack.installStatus == IPack.InstallStatus.installed) {
          pack.listWspTypeDef(null).forEach{
            if(it.key == wspTypeKey && it.version == version && it.lang == lang) {
              // The lambda yields the first matching pack, or null at its end, and inPacks passes
              // that back.
              return@inPacks pack
            }
          }
        }
        null
      }?.also {
        try {
          deployWspPack(it)
        } catch (e: Exception) {
          LogMgr.publishException(e);
        }
        // Returns from tryDeployPack with true once a pack was found, even if deployment threw, so
        // the caller's retry of buildUrl can still give null.
        return true;
      }
    }
    return false
  }

  /**
   * We deploy all the components of the packs in directories.
   */
  fun deployAllPacks() {
    // Deploys every wsp pack and every skin pack with no system-pack filter, as used for a fresh
    // dirRoot.
    wspPackMgr?.listAllPacks(object : ListFilterBase<IPack>() {
      override fun add(pPack: IPack): Boolean {
        deployWspPack(pPack)
        return true
      }
    })
    svcSkinPack?.skinPacks?.forEach { deploySkinPack(it) }
  }

  /**
   * For each type definition, copies each skin set and each generator's lib-sc and lib-md into
   * dirRoot; each item has its own try so one failure is logged without stopping the rest.
   * Requires wspPackMgr to be set, otherwise the !! throws inside each try.
   */
  fun deployWspPack(pack: IPack) {
    pack.listWspTypeDef(object : ListFilterBase<IWspTypeDef>() {
      override fun add(wspType: IWspTypeDef): Boolean {
        for (skinClass in wspType.skinClasses ?: emptyList()) {
          for (skinSet in skinClass.skinSets ?: emptyList()) {
            skinSet.keyRes ?: continue
            try {
              // The type's version is passed as both bounds of the resource search, so only that
              // exact version is taken.
              val res = wspPackMgr!!.resMgr.searchLocalRes(skinSet.keyRes, wspType.lang, wspType.version, wspType.version) ?: continue;
              val srcRes = res.path ?: continue
              var skindir = dirRoot.resolve(skinClass.code.escapeSkinClass()).resolve("${wspType.key}_${skinSet.code}").let {
                if(withLang) it.resolve(wspType.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else it
              }.resolve(getToPathFrag(wspType.version))

              // For system packs the copy is skipped when the target's modification time equals
              // the source resource's, making redeploys at startup cheap.
              if(pack.isSystemPack() != null) {
                if(Files.exists(skindir) && Files.getLastModifiedTime(skindir).toMillis() == Files.getLastModifiedTime(srcRes).toMillis()) continue
              }
              // ITEB_REPLACE replaces the target skin directory with the content at skinSet.path
              // inside the resource.
              SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(srcRes.resolve(skinSet.path), false), PathMiniFactory.newNodeFromNormalizedPath(skindir, false), SrcFeatureCopyMove.ITEB_REPLACE);
              if(pack.isSystemPack() != null) {
                if(Files.exists(skindir)){
                  // Stamping the target with the source time is what lets the check above skip it
                  // next time.
                  Files.setLastModifiedTime(skindir, Files.getLastModifiedTime(srcRes))
                }
              }
            } catch (e: Exception) {
              LogMgr.publishException(e);
            }
          }
        }

        for (gen in wspType.generatorDefs ?: emptyList()) {
          try {
            // Without an explicit keyRes the resource key is key.gen.code, e.g. "k.gen.g" for key
            // "k" and generator "g".
            var keyRes = gen.keyRes ?: "${wspType.key}.gen.${gen.code}"
            val res = wspPackMgr!!.resMgr.searchLocalRes(keyRes, wspType.lang, wspType.version, wspType.version) ?: continue;
            val srcRes = res.path ?: continue
            // lib-sc is shared by all generators of the type, so each generator's copy is merged,
            // keeping the newest file, instead of replacing the others.
            var libSc = srcRes.resolve("ui.doss/lib-sc")
            if(Files.exists(libSc)) {
              val dirLibSc = dirRoot.resolve("lib-sc").resolve(wspType.key).let {
                if(withLang) it.resolve(wspType.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else it
              }.resolve(getToPathFrag(wspType.version))
              SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(libSc, false),PathMiniFactory.newNodeFromNormalizedPath(dirLibSc, false), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT)
            }
            libSc = srcRes.resolve("ui.doss/lib-md")
            if(Files.exists(libSc)) {
              // lib-md is per generator, keyed by type key and generator code.
              val dirLibMd = dirRoot.resolve("lib-md").resolve("${wspType.key}_${gen.code}").let {
                if(withLang) it.resolve(wspType.lang.takeUnless { it.isNullOrBlank() } ?: UNDEF_LANG_zxx) else it
              }.resolve(getToPathFrag(wspType.version))
              SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(libSc, false),PathMiniFactory.newNodeFromNormalizedPath(dirLibMd, false), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT)
            }
          } catch (e: Exception) {
            LogMgr.publishException(e);
          }
        }


        return true
      }
    })
  }

  /**
   * Copies each skin class source node to dirRoot/escapedClass/skinSetCode/version, with the same
   * system-pack time check and stamping as deployWspPack but using skinSrc.lastModif; failures are
   * logged per skin class.
   */
  fun deploySkinPack(pack: SkinPack) {
    for (skinClass in pack.skinClasses ?: emptyList()) {
      try {
        var skindir = dirRoot.resolve(skinClass.skinClassCode.escapeSkinClass()).resolve(pack.skinSetCode).resolve(pack.skinSetVersion.toString())
        if(pack.isSystemPack() != null) {
          if(Files.exists(skindir) && Files.getLastModifiedTime(skindir).toMillis() == skinClass.skinSrc.lastModif) continue
        }
        SrcFeatureCopyMove.copy(skinClass.skinSrc, PathMiniFactory.newNodeFromNormalizedPath(skindir, false), SrcFeatureCopyMove.ITEB_REPLACE);
        if(pack.isSystemPack() != null) {
          if(Files.exists(skindir)){
            Files.setLastModifiedTime(skindir, FileTime.fromMillis(skinClass.skinSrc.lastModif))
          }
        }
      } catch (e: Exception) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Shared means the manager is a PackMgrProxied; startSvc and tryDeployPack switch between
   * listener-driven and lookup-driven deployment on this.
   */
  fun isSharedWspPack() = (wspPackMgr is PackMgrProxied)

  /**
   * Accepts only three-segment paths such as "a/b/c"; "a/../x" passes the slash count but
   * normalizes to one segment and is rejected. After deleting, empty parent and then grandparent
   * directories are removed, stopping at the first non-empty one, so dirRoot itself is never
   * deleted.
   */
  fun cleanupAsset(asset: String) {
    if(asset.count{ it == '/'} != 2) {
      throw ScException("Invalid asset: $asset")
    }
    val root = dirRoot.toAbsolutePath().normalize()
    val toDelete = root.resolve(asset).normalize()
    if(!toDelete.startsWith(root) || root.relativize(toDelete).getNameCount() != 3) {
      throw ScException("Invalid asset: $asset")
    }
    PathUtils.deletePath(toDelete, false)
    val parent = toDelete.getParent()
    // A non-empty parent still holds other versions or languages, so cleanup stops here.
    if(Files.newDirectoryStream(parent).use { it.iterator().hasNext() }) return
    Files.delete(parent)
    val gdParent = parent.getParent()
    if(Files.newDirectoryStream(parent.getParent()).use { it.iterator().hasNext() }) return
    Files.delete(gdParent)
  }

  /**
   * Registers the pack listener only for a non-shared manager, and queues the first deployment as
   * a chained step instead of running it inline.
   */
  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    wspPackMgr = (universe.getService("repos") as? IRepositoryHandler)?.repository?.packMgr
    svcSkinPack = universe.getService("skinPack") as? SvcSkinPack

    if(!isSharedWspPack()) {
      wspPackMgr?.addPackListener(this)
    }
    svcSkinPack?.addListener(this)

    // A missing dirRoot gets a full deployment; an existing one only refreshes system packs,
    // relying on the disk content already deployed.
    if(!Files.exists(dirRoot)) {
      Files.createDirectories(dirRoot)
      pNextSteps.add(IService.ISvcCycleChainedStep(){_,_->
        //I deploy the packs
        deployAllPacks()
      })
    } else {
      pNextSteps.add(IService.ISvcCycleChainedStep() { _, _ ->
        deploySystemPacks()
      })
    }
  }

  /**
   * Wsp packs are redeployed only when their system type is immutable, while skin packs are
   * redeployed for any non-null system type.
   */
  fun deploySystemPacks() {
    wspPackMgr?.listAllPacks(object : ListFilterBase<IPack>() {
      override fun add(pPack: IPack): Boolean {
        if(pPack.isSystemPack() == IPack.SystemPackTypes.immutable) {
          deployWspPack(pPack)
        }
        return true
      }
    })

    //I deploy the packs
    svcSkinPack?.skinPacks?.forEach { if(it.isSystemPack() != null) deploySkinPack(it) }
  }

  override fun newDialog(): ISvcDialog = SvcAssetsDialog(this)

  companion object {
    // Language segment used when withLang is on and the language is null or blank.
    const val UNDEF_LANG_zxx = "zxx"

    // Separate trace points let skin and lib-md URL resolution be debugged independently under the
    // class name.
    val sTraceSkin: TracePoint = TraceMgr.register(SvcAssets::class.java.getName() + "/skin")
    val sTraceLibMd: TracePoint = TraceMgr.register(SvcAssets::class.java.getName() + "/lib-md")
  }

  /**
   * Only addedPack events deploy; other event types are ignored, and errors are logged so the pack
   * manager's notification is not interrupted.
   */
  override fun onPackUpdate(pPack: IPack, pEventType: IPackListener.EventType) {
    if(pEventType == IPackListener.EventType.addedPack) {
      try {
        deployWspPack(pPack)
      } catch (e: Exception) {
        LogMgr.publishException(e);
      }
    }
  }

  /**
   * Only additions deploy; removals leave the deployed directories in place.
   */
  override fun onSkinPackUpdates(pPack: SkinPack, pAdded: Boolean) {
    if(pAdded) {
      try {
        deploySkinPack(pPack)
      } catch (e: Exception) {
        LogMgr.publishException(e);
      }
    }
  }
}
