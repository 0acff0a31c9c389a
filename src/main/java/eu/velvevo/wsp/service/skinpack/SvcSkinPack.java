/*
 * Keeps a catalogue of skin packs: zipped ".skinpack" archives that are unpacked into a working
 * directory, parsed into SkinPack objects and indexed by skin-set code. The setters and
 * initAndLinkSvcs must run before startSvc, because it reads fDatasDir and fSvcRepos. startSvc
 * installs immutable system packs first, then the packs in the data directory, then deletes stale
 * working directories, and last loads default packs only where no user pack of equal or newer
 * version exists. fSkinPacks is the lock for the full list and for fLastSkinPacks (the newest pack
 * per code), and lock-free readers use fSkinPacksFrozen, a copy that is replaced after each
 * change. Installs and deletions notify listeners and re-evaluate the default packs.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.fw.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.Nullable;

public class SvcSkinPack extends SvcBase {

  public static final String SVCCODE_skinPack = "skinPack";

  protected File fDatasDir;
  protected Path[] fSystemPacks;
  protected Path[] fDefaultPacks;
  protected File fWorkingDir;
  /**
   * Every loaded pack, including fatal-error packs and older versions of the same code; it is
   * guarded by synchronizing on this list.
   */
  protected ArrayList<SkinPack> fSkinPacks = new ArrayList<SkinPack>();
  /**
   * Snapshot that is replaced rather than mutated, so iterating an old copy stays valid while
   * packs are added or removed. It is null until the first pack is added or startSvc copies the
   * list.
   */
  protected volatile ArrayList<SkinPack> fSkinPacksFrozen;
  /**
   * Newest pack per skin-set code. It can hold a fatal-error pack, which the readers here skip.
   */
  protected Map<String, SkinPack> fLastSkinPacks = new HashMap<String, SkinPack>();
  protected SecuredBag<ISkinPackListener> fListeners = new SecuredBag<>();

  protected IRepositoryHandler fSvcRepos;

  /**
   * Resolves the instance's type and each of its options by exact version (min and max are both
   * getVersion()) and skips unresolved ones. It then puts every non-fatal newest pack that is
   * available for any resolved definition. Keying by skin-set code means a pack that matches
   * several definitions appears once.
   */
  public void fillSkinSetsForWspType(Map<String, ISkinSet> pMapAppend, IWspTypeInst pWspTypeInst) {
    ArrayList<IWspTypeDef> vWspTypeDefs = new ArrayList<>((pWspTypeInst.getOptions() != null ? pWspTypeInst.getOptions().size() : 0) + 1);
    vWspTypeDefs.add(fSvcRepos.getRepository().getPackMgr().findWspTypeDef(pWspTypeInst.getKey(), pWspTypeInst.getLang(), pWspTypeInst.getVersion(), pWspTypeInst.getVersion(), false));
    if (pWspTypeInst.getOptions() != null) for (IWspTypeRef vOpt : pWspTypeInst.getOptions()) {
      vWspTypeDefs.add(fSvcRepos.getRepository().getPackMgr().findWspTypeDef(vOpt.getKey(), vOpt.getLang(), vOpt.getVersion(), vOpt.getVersion(), false));
    }
    // fLastSkinPacks is only written under the fSkinPacks lock.
    synchronized (fSkinPacks) {
      for (IWspTypeDef vWspTypeDef : vWspTypeDefs) {
        if (vWspTypeDef != null) {
          for (SkinPack vPack : fLastSkinPacks.values()) {
            if (!vPack.getError().isFatalError() && vPack.isAvailableFor(vWspTypeDef)) pMapAppend.put(vPack.getSkinSetCode(), vPack);
          }
        }
      }
    }
  }

  public void fillSkinSets(Map<String, ISkinSet> pMapAppend) {
    synchronized (fSkinPacks) {
      for (SkinPack vPack : fLastSkinPacks.values()) {
        if (!vPack.getError().isFatalError()) {
          pMapAppend.put(vPack.getSkinSetCode(), vPack);
        }
      }
    }
  }

  /**
   * Returns the shared snapshot itself, not a copy, or null before any pack exists.
   */
  public List<SkinPack> getSkinPacks() {
    return fSkinPacksFrozen;
  }

  /**
   * Returns the newest pack for the code even when it has a fatal error; returns null if the code
   * is unknown.
   */
  public SkinPack getSkinPackByCode(String pCode) {
    SkinPack vSkinPack;
    synchronized (fLastSkinPacks) {
      vSkinPack = fLastSkinPacks.get(pCode);
    }
    return vSkinPack;
  }

  /**
   * pAdded is true after an install or a default-pack load and false after a deletion.
   */
  public static interface ISkinPackListener {
    void onSkinPackUpdates(SkinPack pPack, boolean pAdded);
  }

  public void addListener(ISkinPackListener pListener) {
    fListeners.add(pListener);
  }

  public void removeListener(ISkinPackListener pListener) {
    fListeners.remove(pListener);
  }

  public ISvcDialog newDialog() {
    return new SvcSkinPackDialog(this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    fDatasDir.mkdirs();
    if (fWorkingDir == null) fWorkingDir = new File(fDatasDir, "work");
    fWorkingDir.mkdirs();
    // Names are captured before installing. Each archive that is found nulls its matching name,
    // and whatever names remain are deleted below. Example: work holds a.skinpack and b.skinpack
    // but the data directory only a.skinpack, so work/b.skinpack is removed.
    String[] vWorkNames = fWorkingDir.list();
    File[] vDatasFiles = fDatasDir.listFiles();
    // SystemPacks (installés une fois au démarrage) si déclarés
    if (fSystemPacks != null) {
      // A path is either a directory whose files are all scanned or a single archive.
      for (Path vPath : fSystemPacks) {
        File vEntry = vPath.toFile();
        if (vEntry.isDirectory()) {
          installListPacksFiles(vEntry.listFiles(), vWorkNames, IPack.SystemPackTypes.immutable);
        } else {
          installListPacksFiles(new File[] { vEntry }, vWorkNames, IPack.SystemPackTypes.immutable);
        }
      }
    }
    // Data packs get a null system type, so an existing working directory is reused without a
    // timestamp check. The "work" directory itself is skipped because its name lacks the suffix.
    installListPacksFiles(vDatasFiles, vWorkNames, null);
    // remove obsolete work dirs
    if (vWorkNames != null) {
      for (String vWorkName : vWorkNames) {
        // A failed delete is only logged as a warning.
        if (vWorkName != null && !FileUtils.tryDeleteFiles(new File(fWorkingDir, vWorkName), 3)) LogMgr.publishTrace("Delete obsolete working directory for skinPack failed : %s", ILogMsg.LogType.Warning,
          new File(fWorkingDir, vWorkName));
      }
    }
    // Guarantees a non-null snapshot even when no pack was added, since the default-pack predicate
    // streams over it.
    fSkinPacksFrozen = new ArrayList<>(fSkinPacks);
    //SkinPack par défaut
    loadDefaulSkinPacksIfNeeded(true);
  }

  /**
   * During init no listeners are notified and nothing is removed. Later calls notify for each
   * newly loaded default pack, then delete default packs that the predicate now rejects.
   */
  private void loadDefaulSkinPacksIfNeeded(boolean pIsInInitProcess) {
    if(fDefaultPacks == null) return;
    List<SkinPack> vLoadedPacksToFollow = pIsInInitProcess ? null : new ArrayList<>();
    for(Path vPath : fDefaultPacks) {
      File vEntry = vPath.toFile();
      if(vEntry.isDirectory()) {
        // Passing null work names means default-pack directories are never marked as used. They
        // are deleted in startSvc's cleanup and re-extracted here.
        installListPacksFiles(vEntry.listFiles(), null, IPack.SystemPackTypes.byDefault, DEFAULT_PACK_CHECK_INSTALL_PREDICATE, vLoadedPacksToFollow);
      }else {
        installListPacksFiles(new File[] {vEntry}, null, IPack.SystemPackTypes.byDefault, DEFAULT_PACK_CHECK_INSTALL_PREDICATE, vLoadedPacksToFollow);
      }
    }
    if(vLoadedPacksToFollow != null) {
      vLoadedPacksToFollow.forEach(entry -> dispatchUpdates(entry, true)); // Prévenir les listeners des packs par défaut chargés
    }

    if(!pIsInInitProcess) { // Hors init : supprimer les packs par défaut qui ne doivent plus être installés (version plus récente déjà installée)
      // deleteSkinPack replaces fSkinPacksFrozen instead of mutating it, so this stream keeps
      // walking the old snapshot. Deleting a default pack does not call back into this method.
      fSkinPacksFrozen.stream().filter(entry -> entry.isSystemPack() == IPack.SystemPackTypes.byDefault && !DEFAULT_PACK_CHECK_INSTALL_PREDICATE.match(entry)).forEach(entry -> deleteSkinPack(entry.getSkinPackId()));
    }
  }

  /**
   * Accepts a candidate only if no user pack (null system type) has the same code with a version
   * at least as high. Example: with user "blue" v3 installed, default "blue" v2 is rejected and v4
   * is accepted. The snapshot is read at match time.
   */
  private IPredicate<SkinPack> DEFAULT_PACK_CHECK_INSTALL_PREDICATE = (pCandidate) -> { //SystemPackTypes.byDefault : ne charger que si non présent en version égale ou plus récente
    return !fSkinPacksFrozen.stream().filter(entry -> (entry.isSystemPack() == null && entry.getSkinSetCode().equals(pCandidate.getSkinSetCode()) && entry.getSkinSetVersion() >= pCandidate.getSkinSetVersion())).findFirst().isPresent();
  };

  @SuppressWarnings("null")
  private void installListPacksFiles(File[] pDatasFiles, @Nullable String[] pWorkNames, @Nullable IPack.SystemPackTypes pPackAsSystem, @Nullable IPredicate<SkinPack> pFilter,
      @Nullable List<SkinPack> pLoadedPacks) {
    // Files without the ".skinpack" suffix are ignored, and any exception for one file logs a
    // warning and moves on to the next file.
    if (pDatasFiles != null) for (File vPackFile : pDatasFiles) {

      try {
        String vFileName = vPackFile.getName();
        if (vFileName.endsWith(".skinpack")) {
          File vWorkDir = new File(fWorkingDir, vFileName);
          if (!vWorkDir.isDirectory() || (pPackAsSystem != null && !Files.getLastModifiedTime(vWorkDir.toPath()).equals(Files.getLastModifiedTime(vPackFile.toPath())))) {
            try {
              FileUtils.tryDeleteFiles(vWorkDir, 3);
              unzipSkinPack(vPackFile, vWorkDir);
              Files.setLastModifiedTime(vWorkDir.toPath(), Files.getLastModifiedTime(vPackFile.toPath()));
            } catch (Exception e) {
              throw LogMgr.wrapMessage(e, "Unable to unzip skinPack '" + vPackFile + "' in '" + vWorkDir + "'.");
            }
          }
          if (pWorkNames != null) {
            int vIdx = ArrayUtils.indexOf(pWorkNames, vFileName);
            if (vIdx >= 0) pWorkNames[vIdx] = null;
          }
          SkinPack vPack = SkinPack.parseSkinPack(vPackFile, vWorkDir, fSvcRepos, pPackAsSystem);
          // The filter runs after parsing, so a rejected pack still leaves its extracted directory
          // behind but is neither added nor reported.
          if(pFilter == null || pFilter.match(vPack)) {
            addSkinPack (vPack);
            if(pLoadedPacks != null && vPack != null) pLoadedPacks.add(vPack);
          }
        }
      } catch (Exception e) {
        LogMgr.publishException(e, "Skin Pack skipped: " + vPackFile, ILogMsg.LogType.Warning);
      }
    }
  }

  private void installListPacksFiles(File[] pDatasFiles, String[] pWorkNames, @Nullable IPack.SystemPackTypes pPackAsSystem) {
    installListPacksFiles(pDatasFiles, pWorkNames, pPackAsSystem, null, null);
  }

  @Override
  public void initAndLinkSvcs() {
    fSvcRepos = (IRepositoryHandler) getUniverse().getService("repos");
  }

  /**
   * The upload is saved in the data directory with the ".skinpack" suffix so the next startSvc
   * finds it again. It is then extracted, parsed as a non-system pack and security-checked. On a
   * fatal error the files are removed and the pack is still returned with its error.
   */
  public SkinPack installSkinPack(InputStream pIn) {
    File vPackFile = null;
    File vWorkDir = null;
    try {
      vPackFile = Files.createTempFile(fDatasDir.toPath(), "", ".skinpack").toFile();
      try (OutputStream vOut = new FileOutputStream(vPackFile)) {
        StreamUtils.write(pIn, vOut);
      }
      vWorkDir = new File(fWorkingDir, vPackFile.getName());
      unzipSkinPack(vPackFile, vWorkDir);
      SkinPack vResult = SkinPack.parseSkinPack(vPackFile, vWorkDir, fSvcRepos, null);
      vResult.checkSecurityPath();
      if (vResult.getError().isFatalError()) {
        FileUtils.tryDeleteFiles(vPackFile, 5);
        FileUtils.tryDeleteFiles(vWorkDir, 5);
      } else {
        vResult.setInstallStatus(SkinPack.EInstallStatus.installed);
        addSkinPack(vResult);
        // addSkinPack returns early without adding when an immutable system pack owns the code, so
        // identity is checked against the snapshot and the orphaned files are removed.
        if (fSkinPacksFrozen.stream().noneMatch(entry -> entry == vResult)) {
          FileUtils.tryDeleteFiles(vPackFile, 5);
          FileUtils.tryDeleteFiles(vWorkDir, 5);
        } else {
          dispatchUpdates (vResult, true);
          // A new user pack can supersede a loaded default pack, which this call then deletes.
          loadDefaulSkinPacksIfNeeded(false);
        }
      }
      return vResult;
    } catch (Exception e) {
      if (vPackFile != null) FileUtils.tryDeleteFiles(vPackFile, 5);
      if (vWorkDir != null) FileUtils.tryDeleteFiles(vWorkDir, 5);
      throw LogMgr.wrapMessage(e, "Install skinPack failed.");
    }
  }

  /**
   * Refuses a user pack whose code belongs to an immutable system pack, marking it installFailed.
   * An entry equal to the new pack (per SkinPack.equals) is replaced, and a user pack's archive is
   * deleted first; if that delete fails, the call throws with the list unchanged.
   */
  protected void addSkinPack(SkinPack pSkinPack) {
    synchronized (fSkinPacks) {
      int vOldIdx = fSkinPacks.indexOf(pSkinPack);
      if (pSkinPack.isSystemPack() == null && fSkinPacks.stream().filter(entry -> entry.isSystemPack() == IPack.SystemPackTypes.immutable && entry.getSkinSetCode().equals(pSkinPack.getSkinSetCode())).findFirst().isPresent()) { 
        pSkinPack.setInstallStatus(SkinPack.EInstallStatus.installFailed);
        pSkinPack.setErrorIfHigher(SkinPack.ErrorSkinPackPack.install_alreadyInSystemPack);
        return;
      }
      if (vOldIdx >= 0) {
        SkinPack vOldPack = fSkinPacks.get(vOldIdx);
        if (vOldPack.isSystemPack() == null && !FileUtils.tryDeleteFiles(vOldPack.fFilePack, 5)) {
          // TODO Tenter de supprimer à la prochaine init...
          throw LogMgr.newException("SkinPack with same code and version can not be deleted (%s)", vOldPack.fFilePack);
        }
        fSkinPacks.remove(vOldIdx);
      }
      fSkinPacks.add(pSkinPack);
      SkinPack vLast = fLastSkinPacks.get(pSkinPack.getSkinSetCode());
      if (vLast != null) {
        // Ties go to the newcomer: last v2 plus new v2 replaces it, while new v1 keeps v2.
        if (vLast.getSkinSetVersion() <= pSkinPack.getSkinSetVersion()) {
          fLastSkinPacks.put(pSkinPack.getSkinSetCode(), pSkinPack);
        }
      } else {
        fLastSkinPacks.put(pSkinPack.getSkinSetCode(), pSkinPack);
      }
      fSkinPacksFrozen = new ArrayList<>(fSkinPacks);
    }
  }

  protected void unzipSkinPack(File pPackFile, File pWorkDir) throws Exception, IOException, FileNotFoundException, ZipException {
    pWorkDir.mkdir();
    // The trailing separator stops a sibling like "work/a.skinpackX" from passing the prefix test
    // for "work/a.skinpack".
    String vWorkDirPath = pWorkDir.getCanonicalPath() + File.separator;
    try (ZipFile vZipFile = new ZipFile(pPackFile)) {
      Enumeration<? extends ZipEntry> vEnum = vZipFile.entries();
      while (vEnum.hasMoreElements()) {
        ZipEntry vEntry = vEnum.nextElement();
        // Directory entries are skipped, and parent folders are created on demand for each file.
        if (!vEntry.getName().endsWith("/")) {
          File vFile = new File(pWorkDir, vEntry.getName());
          // Refuser les entrées qui sortent du répertoire de travail
          if (!vFile.getCanonicalPath().startsWith(vWorkDirPath)) throw new ZipException("Invalid entry path in skinPack: " + vEntry.getName());
          vFile.getParentFile().mkdirs();
          try (OutputStream vFOut = new FileOutputStream(vFile)) {
            StreamUtils.write(vZipFile.getInputStream(vEntry), vFOut);
          }
        }
      }
    }
  }

  public void setDatasDir(File pDatasDir) {
    fDatasDir = pDatasDir;
  }

  public void setWorkingDir(File pWorkingDir) {
    fWorkingDir = pWorkingDir;
  }

  public void setSystemPacks(Path[] pSystemPacks) {
    fSystemPacks = pSystemPacks;
  }

  public void setDefaultPacks(Path[] pDefaultPacks) {
    fDefaultPacks = pDefaultPacks;
  }

  /**
   * Searches the snapshot without locking, skips fatal-error packs and returns null when nothing
   * matches.
   */
  public SkinPack getSkinPack(String pSkinPackId) {
    for (SkinPack vPack : fSkinPacksFrozen) {
      if (!vPack.getError().isFatalError() && vPack.getSkinPackId().equals(pSkinPackId)) return vPack;
    }
    return null;
  }

  /**
   * Removes the first pack with this id. Immutable packs throw. A user pack's archive must be
   * deleted first, while default packs keep theirs.
   */
  public void deleteSkinPack(String pSkinPackId) {
    SkinPack vFoundPack = null;
    synchronized (fSkinPacks) {
      // i only advances on a mismatch, because a match either throws or removes and breaks.
      for (int i = 0; i < fSkinPacks.size();) {
        SkinPack vPack = fSkinPacks.get(i);
        if (!vPack.getSkinPackId().equals(pSkinPackId)) {
          i++;
        } else if (vPack.isSystemPack() == IPack.SystemPackTypes.immutable) {
          throw LogMgr.newException("Delete system skinPack immutable forbidden");
        } else {
          vFoundPack = vPack;
          if (vPack.isSystemPack() == null && !FileUtils.tryDeleteFiles(vPack.fFilePack, 5)) {
            // TODO Tenter de supprimer à la prochaine init...
            throw new ScException("delete SkinPack failed : " + vPack.fFilePack);
          }
          fSkinPacks.remove(i);
          fSkinPacksFrozen = new ArrayList<>(fSkinPacks);
          SkinPack vPreviousLast = fLastSkinPacks.get(vPack.getSkinSetCode());
          // If the deleted pack was the newest, the newest non-fatal pack of that code is
          // recomputed; with strict "<" the earliest pack wins among equal versions, and the code
          // is dropped when none remain.
          if (vPreviousLast == vPack) {
            // recalculer previous last
            String vCode = vPack.getSkinSetCode();
            vPreviousLast = null;
            for (SkinPack vSkinPack : fSkinPacks) {
              if (!vSkinPack.getError().isFatalError() && vSkinPack.getSkinSetCode().equals(vCode)) {
                if (vPreviousLast == null) {
                  vPreviousLast = vSkinPack;
                } else if (vPreviousLast.getSkinSetVersion() < vSkinPack.getSkinSetVersion()) {
                  vPreviousLast = vSkinPack;
                }
              }
            }
            if (vPreviousLast == null) {
              fLastSkinPacks.remove(vCode);
            } else {
              fLastSkinPacks.put(vCode, vPreviousLast);
            }
          }
          break;
        }
      }
    }
    // An unknown id is a silent no-op. Listeners are called outside the lock.
    if (vFoundPack != null) {
      dispatchUpdates (vFoundPack, false);
      // Removing a non-default pack may let a default pack of the same code qualify again.
      if(vFoundPack.isSystemPack() != IPack.SystemPackTypes.byDefault) { // Un pack qui n'est pas par défaut vient d'être supprimé : recharger les defaultpacks (encore dispo) qui peuvent le remplacer
        loadDefaulSkinPacksIfNeeded(false);
      }
    }
  }

  /**
   * Runs on the caller's thread, and each listener is called in turn with the same pack and flag.
   */
  protected void dispatchUpdates (SkinPack pPack, boolean pAdded) {
    for (ISkinPackListener vListener : fListeners.asFrozenList()) {
      vListener.onSkinPackUpdates (pPack, pAdded);
    }
  }
}
