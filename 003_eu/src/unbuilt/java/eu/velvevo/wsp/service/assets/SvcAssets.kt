/*
 * Keeps a deploy folder under dirRoot filled with static assets copied out of workspace packs and
 * skin packs, laid out as {dir}/{subdir}/{version}, and turns those relative paths into URLs under
 * urlRoot. Each URL lookup builds a relative path, checks that it exists on disk, records it in
 * assetsUsed and returns the URL. When the path is missing and the pack manager is shared, it
 * deploys the matching installed pack and checks once more. startSvc fetches the pack manager and
 * skin-pack service, registers listeners and schedules the first deploy; dirRoot and urlRoot must
 * be assigned before startSvc or any lookup runs. Listing and cleanup work on the same three-level
 * layout.
 */
package eu.velvevo.wsp.service.assets

import com.velvevo.m.ge.generator.web.IAssetsProvider
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove
import eu.velvevo.fw.initapp.ScVersion
import eu.velvevo.fw.log.LogMgr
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
import kotlin.io.path.exists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.name

class SvcAssets : SvcBase(), IAssetsProvider, IPackListener, SvcSkinPack.ISkinPackListener {

  /**
   * Reading this before it is assigned throws, because startSvc and every lookup resolve against
   * it.
   */
  lateinit var dirRoot: Path
  lateinit var urlRoot: String

  /**
   * Set in startSvc from the "repos" service; while null, every pack-based deploy and listing does
   * nothing.
   */
  var wspPackMgr: IPackMgr? = null
  var svcSkinPack: SvcSkinPack? = null

  override fun getUrlForLibSc(pGen: IGen, pContext: IContext, assetsUsed: MutableList<CharSequence>?): String? =
    pGen.ownerKey?.let { wspTypeKey ->
      val path = Paths.get("lib-sc", wspTypeKey, pGen.ownerVersion.toPathFrag)
      // The retry only happens when tryDeployPack returns true, which needs a shared pack manager
      // holding an installed pack with this exact key and version.
      buildUrl(path, assetsUsed) ?: if (tryDeployPack(wspTypeKey, pGen.ownerVersion)) buildUrl(path, assetsUsed) else null
    }

  override fun getUrlForLibMd(pGen: IGen, pContext: IContext, assetsUsed: MutableList<CharSequence>?): String? =
    pGen.ownerKey?.let { wspTypeKey ->
      val path = Paths.get("lib-md", wspTypeKey + "_" + pGen.generatorCode, pGen.ownerVersion.toPathFrag)
      buildUrl(path, assetsUsed) ?: if (tryDeployPack(wspTypeKey, pGen.ownerVersion)) buildUrl(path, assetsUsed) else null
    }

  fun getUrlForSkinInWspPack(skin: SkinWsp, assetsUsed: MutableList<CharSequence>?): String? {
    // The skin's own key and version win; the workspace type is used only when the key is null,
    // and a non-null key with a null version fails at the !! below.
    var wspTypeKey = skin.wspOptionKey
    var wspTypeVersion = skin.wspOptionVersion
    if (wspTypeKey == null) {
      val wspType = skin.skinSet.svcWspSvcSkinSet.workspace.wspType
      wspTypeKey = wspType.key
      wspTypeVersion = wspType.version
    }
    return getUrlForSkinInWspPack(wspTypeKey, wspTypeVersion!!, skin.skinClass, skin.skinSet.skinSetCode, assetsUsed)
  }

  fun getUrlForSkinInWspPack(wspTypeKey: String, wspTypeVersion: ScVersion, skinClass: String, skinSetCode: String, assetsUsed: MutableList<CharSequence>?): String? {
    // Same layout that deployWspPack writes: {escaped skin class}/{key}_{skinSetCode}/{version
    // path fragment}.
    val path = Paths.get(escapeSkinClass(skinClass), wspTypeKey + "_" + skinSetCode, wspTypeVersion.toPathFrag)
    return buildUrl(path, assetsUsed) ?: if (tryDeployPack(wspTypeKey, wspTypeVersion)) buildUrl(path, assetsUsed) else null
  }

  fun getUrlForSkinInSkinPack(skin: SkinPack.SkinClassInPack, assetsUsed: MutableList<CharSequence>?): String? {
    // Skin-pack assets have no on-demand deploy, and the version segment comes from toString
    // rather than toPathFrag, matching deploySkinPack.
    val path = Paths.get(escapeSkinClass(skin.skinClassCode), skin.skinSet.skinSetCode, skin.skinSet.skinSetVersion.toString())
    return buildUrl(path, assetsUsed)
  }

  /** Callback called on each asset of the deploy folder in the following format: {dir}/{subdir}/{version} */
  fun listAllAssets(cb: (asset: String) -> Unit) {
    // One builder is reused, and setLength trims it back to the saved prefix: "a/" then "a/b/"
    // then "a/b/1", trimmed to "a/b/" before the next version.
    val strbAsset = StringBuilder(128)
    Files.newDirectoryStream(dirRoot, "*").use { dss ->
      for (sk in dss) {
        strbAsset.append(sk.name).append('/')
        val lenGen = strbAsset.length
        Files.newDirectoryStream(sk, "*").use { dss2 ->
          for (keyss in dss2) {
            strbAsset.append(keyss.name).append('/')
            val lenKeyss = strbAsset.length
            Files.newDirectoryStream(keyss, "*").use { dss2 ->
              for (ver in dss2) {
                val asset = strbAsset.append(ver.name).toString()
                cb(asset)
                strbAsset.setLength(lenKeyss)
              }
            }
            // Trims back to the first-level prefix once every version under this subdir has been
            // reported.
            strbAsset.setLength(lenGen)
          }
        }
        // Clears the builder for the next top-level directory.
        strbAsset.setLength(0)
      }
    }
  }

  /** Callback called on each asset that a pack could provide */
  fun listAssetsFromPacks(cb: (asset: String) -> Unit) {
    // Reports what the packs declare, not what is on disk, using the same path strings that
    // listAllAssets produces.
    val svcPacks = wspPackMgr
    if (svcPacks != null) {
      svcPacks.listAllPacks(object : ListFilterBase<IPack>() {
        override fun add(element: IPack): Boolean {
          element.listWspTypeDef(object : ListFilterBase<IWspTypeDef>() {
            override fun add(wspType: IWspTypeDef): Boolean {
              wspType.skinClasses?.forEach { skinClass ->
                skinClass.skinSets?.forEach { skinSet ->
                  // Only add version dir if there is at least one asset (keyRes is null -> no asset)
                  if (skinSet.keyRes != null) cb("${escapeSkinClass(skinClass.code)}/${wspType.key}_${skinSet.code}/${wspType.version.toPathFrag}")
                }
              }
              // lib-sc dir is listed for every workspace type
              cb("lib-sc/${wspType.key}/${wspType.version.toPathFrag}")
              // One lib-md dir per generator
              wspType.generatorDefs?.forEach { gen -> cb("lib-md/${wspType.key}_${gen.code}/${wspType.version.toPathFrag}") }
              return true
            }
          })
          return true
        }
      })
    }

    // Assets from skin packs
    svcSkinPack?.let { skinPack ->
      skinPack.skinPacks?.forEach { pack ->
        pack.skinClasses?.forEach { skinClassRes ->
          cb("${escapeSkinClass(skinClassRes.skinClassCode)}/${pack.skinSetCode}/${pack.skinSetVersion}")
        }
      }
    }
  }

  /**
   * Returns null when the folder does not exist, and in that case assetsUsed is left unchanged.
   */
  private fun buildUrl(path: Path, assetsUsed: MutableList<CharSequence>?): String? {
    if (dirRoot.resolve(path).exists()) {
      assetsUsed?.add(PathUtils.toPathFormat(path, StringBuilder()))
      val sb = StringBuilder(urlRoot.length + path.nameCount * 16).append(urlRoot)
      // Adds a separator only when urlRoot lacks one, so "/assets" and "/assets/" both give
      // "/assets/lib-sc/k/v".
      if (!urlRoot.endsWith('/')) sb.append('/')
      return PathUtils.toUrlFormat(path, sb).toString()
    }
    return null
  }

  private fun tryDeployPack(wspTypeKey: String, version: ScVersion): Boolean {
    // Only a shared (proxied) manager deploys on demand; with its own manager this service deploys
    // when the addedPack event arrives.
    if (isSharedWspPack) {
      wspPackMgr?.inPacks { pack ->
        if (pack.installStatus == IPack.InstallStatus.installed) pack.listWspTypeDef(null).forEach {
          // Picks the first installed pack that declares a workspace type with exactly this key
          // and version.
          if (it.key == wspTypeKey && it.version == version) return@inPacks pack
        }
        null
      }?.run {
        // A failed deploy is only logged, and true is still returned, so the caller's second
        // buildUrl check decides whether a URL exists.
        try {
          deployWspPack(this)
        } catch (e: Exception) {
          LogMgr.publishException(e)
        }
        return true
      }
    }
    return false
  }

  /**
   * Deploys every workspace pack first, then every skin pack, without any freshness check on
   * non-system packs.
   */
  fun deployAllPacks() {
    wspPackMgr?.listAllPacks(object : ListFilterBase<IPack>() {
      override fun add(element: IPack): Boolean {
        deployWspPack(element)
        return true
      }
    })
    svcSkinPack?.skinPacks?.forEach { deploySkinPack(it) }
  }

  fun deployWspPack(pack: IPack) {
    pack.listWspTypeDef(object : ListFilterBase<IWspTypeDef>() {
      override fun add(element: IWspTypeDef): Boolean {
        element.skinClasses?.forEach { skinClass ->
          skinClass.skinSets?.forEach { skinSet ->
            skinSet.keyRes?.let { keyRes ->
              try {
                // The version is passed as both bounds of the search; if no local resource is
                // found, this skin set is skipped.
                val srcRes = wspPackMgr!!.resMgr.searchLocalRes(keyRes, element.lang, element.version, element.version)?.path ?: return@forEach
                val skindir = dirRoot.resolve(escapeSkinClass(skinClass.code)).resolve(element.key + "_" + skinSet.code).resolve(element.version.toPathFrag)
                // A system pack is skipped when the deployed folder's modification time, in
                // milliseconds, equals that of the source resource.
                if (pack.isSystemPack != null && skindir.exists() && skindir.getLastModifiedTime().toMillis() == srcRes.getLastModifiedTime().toMillis()) return@forEach
                // Replaces the target with the skin set's sub-path inside the resource.
                SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(srcRes.resolve(skinSet.path), false), PathMiniFactory.newNodeFromNormalizedPath(skindir, false), SrcFeatureCopyMove.ITEB_REPLACE)
                // Copies the source time onto the folder so that the check above skips it on the
                // next run.
                if (pack.isSystemPack != null && skindir.exists()) Files.setLastModifiedTime(skindir, srcRes.getLastModifiedTime())
              } catch (e: Exception) {
                LogMgr.publishException(e)
              }
            }
          }
        }
        element.generatorDefs?.forEach { gen ->
          try {
            // Without an explicit keyRes, key "w" and generator "g" give "w.gen.g".
            val keyRes = gen.keyRes ?: (element.key + ".gen." + gen.code)
            val srcRes = wspPackMgr!!.resMgr.searchLocalRes(keyRes, element.lang, element.version, element.version)?.path ?: return@forEach
            // Assets in lib-sc.
            srcRes.resolve("ui.doss/lib-sc").takeIf { it.exists() }?.let { libAssets ->
              SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(libAssets, false), PathMiniFactory.newNodeFromNormalizedPath(dirRoot.resolve("lib-sc").resolve(element.key).resolve(element.version.toPathFrag), false), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT)
            }
            // Assets in lib-md.
            srcRes.resolve("ui.doss/lib-md").takeIf { it.exists() }?.let { libAssets ->
              SrcFeatureCopyMove.copy(PathMiniFactory.newNodeFromNormalizedPath(libAssets, false), PathMiniFactory.newNodeFromNormalizedPath(dirRoot.resolve("lib-md").resolve(element.key + "_" + gen.code).resolve(element.version.toPathFrag), false), SrcFeatureCopyMove.ITEB_MERGE_KEEPMOSTRECENT)
            }
          } catch (e: Exception) {
            LogMgr.publishException(e)
          }
        }
        return true
      }
    })
  }

  fun deploySkinPack(pack: SkinPack) {
    pack.skinClasses?.forEach { skinClassRes ->
      try {
        val skindir = dirRoot.resolve(escapeSkinClass(skinClassRes.skinClassCode)).resolve(pack.skinSetCode).resolve(pack.skinSetVersion.toString())
        // System packs are skipped when the deployed dir is already up to date.
        if (pack.isSystemPack != null && skindir.exists() && skindir.getLastModifiedTime().toMillis() == skinClassRes.skinSrc.lastModif) return@forEach
        SrcFeatureCopyMove.copy(skinClassRes.skinSrc, PathMiniFactory.newNodeFromNormalizedPath(skindir, false), SrcFeatureCopyMove.ITEB_REPLACE)
        if (pack.isSystemPack != null && skindir.exists()) Files.setLastModifiedTime(skindir, FileTime.fromMillis(skinClassRes.skinSrc.lastModif))
      } catch (e: Exception) {
        LogMgr.publishException(e)
      }
    }
  }

  val isSharedWspPack: Boolean
    get() = wspPackMgr is PackMgrProxied

  /**
   * Registers as a pack listener only when the manager is not shared; a shared manager is served
   * on demand by tryDeployPack.
   */
  override fun startSvc(pNextSteps: MutableList<IService.ISvcCycleChainedStep>) {
    //Catch modifications on packs
    wspPackMgr = (this.universe.getService("repos") as? IRepositoryHandler)?.repository?.packMgr
    svcSkinPack = this.universe.getService("skinPack") as? SvcSkinPack
    // If we use our own packmgr, add @this as packListener.
    wspPackMgr?.let { if (!isSharedWspPack) it.addPackListener(this) }
    // Also listen to skinpack modifications
    svcSkinPack?.addListener(this)

    // New deploy folder: deploy all packs.
    // Existing deploy folder: deploy only system packs.
    if (!dirRoot.exists()) {
      // The deploy is queued as a later step rather than run here, so it happens after this start
      // step has finished.
      Files.createDirectories(dirRoot)
      pNextSteps.add(IService.ISvcCycleChainedStep { _, _ -> deployAllPacks() })
    } else pNextSteps.add(IService.ISvcCycleChainedStep { _, _ -> deploySystemPacks() })
  }

  fun deploySystemPacks() {
    wspPackMgr?.listAllPacks(object : ListFilterBase<IPack>() {
      override fun add(element: IPack): Boolean {
        // Workspace packs deploy only when immutable, while skin packs below deploy for any
        // non-null system type.
        if (element.isSystemPack == IPack.SystemPackTypes.immutable) deployWspPack(element)
        return true
      }
    })
    svcSkinPack?.skinPacks?.filter { it.isSystemPack != null }?.forEach(::deploySkinPack)
  }

  override fun newDialog(): ISvcDialog = SvcAssetsDialog(this)

  override fun onPackUpdate(pPack: IPack, pEventType: IPackListener.EventType) {
    // Only addedPack events trigger a deploy; every other event type is ignored.
    if (pEventType == IPackListener.EventType.addedPack) try {
      deployWspPack(pPack)
    } catch (e: Exception) {
      LogMgr.publishException(e)
    }
  }

  override fun onSkinPackUpdates(pPack: SkinPack, pAdded: Boolean) {
    // Only additions are deployed; a false pAdded does nothing.
    if (pAdded) try {
      deploySkinPack(pPack)
    } catch (e: Exception) {
      LogMgr.publishException(e)
    }
  }

  // The asset must be exactly 2 levels down from dirRoot
  fun cleanupAsset(asset: String) {
    // Needs exactly two '/' characters, as in "lib-sc/key/1.0"; any other count throws
    // ScException.
    if (asset.count { it == '/' } == 2) {
      val dir = dirRoot.resolve(asset)
      PathUtils.deletePath(dir, false)
      // Clean empty parent
      val pDir = dir.parent
      // Removes the parent and then the grandparent only if each is empty; the grandparent is the
      // top-level folder, so dirRoot itself is never deleted.
      if (Files.newDirectoryStream(pDir).use { !it.iterator().hasNext() }) {
        Files.delete(pDir)
        if (Files.newDirectoryStream(pDir.parent).use { !it.iterator().hasNext() }) Files.delete(pDir.parent)
      }
    } else throw ScException("Invalid asset: $asset")
  }
}
