package eu.velvevo.wsp.pack.impl;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.fs.mini.FsMiniFactory;
import com.velvevo.src.fs.mini.FsMiniSrcContent;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.pools.PoolBuffers;
import eu.velvevo.fw.stream.StreamUtils;
import eu.velvevo.fw.util.collections.ListFilterBase;
import eu.velvevo.fw.util.collections.SecuredBag;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPack.SystemPackTypes;
import eu.velvevo.wsp.pack.IPack.ErrorPack;
import eu.velvevo.wsp.pack.IPack.InstallStatus;
import eu.velvevo.wsp.pack.IPackListener;
import eu.velvevo.wsp.pack.IPackListener.EventType;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registry of content packs, keyed by pack id. Packs come from system pack descriptions, from
 * subfolders of the root folder at start, or from zip streams installed at runtime. addPack,
 * removePack, getPack and listAllPacks lock fPacks; the find methods iterate a copy taken under the lock.
 */
public class PackMgr implements IPackMgr {

  /** FileName of the description of a content pack */
  public static String sPackDescFileName = "packdesc.xml";

  /** Dossier servant de base pour les installations dynamiques. Null -> uniquement modifiable en développement */
  protected File fRootPacks = null;

  /** Mgr pour les mises à jour potentielles de ressources */
  protected IResMgr fResMgr = null;

  /**
   * Cache des packs chargés
   *
   * @key[String] idPack
   * @value[Pack] item représentant le Pack
   */
  protected Map<String, Pack> fPacks = new HashMap<String, Pack>();

  /** Exécuteur des installations asynchrones ; sans lui, chacune a son thread. */
  protected IExecutor fExecutor = null;

  /** Packet listeners to monitor updates. */
  protected SecuredBag<IPackListener> fListeners = new SecuredBag<IPackListener>();

  /** Constructeur */
  public PackMgr() {}

  /** Installation du system pack (partie statique du système) */
  protected IObjectLoader<IPack> addSystemPack() {
    Pack pack;
    synchronized (fPacks) {
      // The id counts packs already in the map, so each system pack gets a distinct id only while
      // no pack has been removed. Adding under the same lock keeps two callers from computing the
      // same size.
      String idPack = "~systemPack" + fPacks.size();
      // System packs are installed at start
      pack = new Pack(idPack, this, InstallStatus.installed);
      pack.setSystemPack(SystemPackTypes.immutable);
      addPack(pack);
    }
    // The returned handler fills this pack as its description is parsed, so the pack is already
    // visible in the map before its content is loaded.
    return new PackContentHandler(this, pack);
  }

  /** Définition du dossier racine des installations, créé si nécessaire */
  protected void setRootFolder(File pRootFolder) throws Exception {
    fRootPacks = pRootFolder;
    // The path is made canonical only when the given one is not already a directory. It must end
    // up an existing directory, or it is created with its parents. An existing file at that path
    // is rejected.
    if (!fRootPacks.isDirectory()) {
      fRootPacks = fRootPacks.getCanonicalFile();
      if (!fRootPacks.isDirectory()) {
        if (fRootPacks.exists()) throw LogMgr.newException("Le root du PackMgr '" + pRootFolder + "' n'est pas un dossier.");
        if (!fRootPacks.mkdirs()) throw LogMgr.newException(
            "Le dossier root du PackMgr '" + pRootFolder + " - " + pRootFolder.getCanonicalPath() + "' n'a pu être créé."
        );
      }
    }
  }

  public void initPackMgr() throws Exception {
    // With no root folder the manager is in fixed mode: only system packs exist and nothing is
    // scanned.
    if (fRootPacks == null) return;
    // On parcours le root pour trouver les dossiers de packs à charger
    for (File list : fRootPacks.listFiles()) {
      if (list.isDirectory()) {
        // Folders starting with "_" are temporary unzip folders (see createTempFolder) left by an
        // interrupted install. They are deleted rather than loaded as packs.
        if (list.getName().startsWith("_")) {
          // cleaning garbage file
          try {
            FsMiniSrcContent.deleteFiles(list);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
          continue;
        }
        try {
          // Load pack desc
          File packDescFile = new File(list, sPackDescFileName);
          // A folder without a pack description is skipped silently. A malformed description is
          // logged, and the pack is not added because loadPackDesc rethrows.
          if (!packDescFile.isFile()) continue;
          // loading description
          Pack pack = new Pack(list.getName(), this, InstallStatus.installed);
          loadPackDesc(pack, packDescFile);
          // add the pack
          addPack(pack);
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#installPack(java.io.InputStream, boolean) */
  public IPack installPack(InputStream pInputStream, boolean pAsynchInstall) throws Exception {
    // The CRC is computed over the raw bytes as they are read, so it is complete only after
    // unzipStream has consumed the whole stream.
    CRC32 crc = new CRC32();
    CheckedInputStream stream = new CheckedInputStream(pInputStream, crc);
    if (fRootPacks == null) throw new Exception("PackMgr is in fixed mode : no root folder defined for user installations.");
    File tmpFolder = createTempFolder(fRootPacks);
    try {
      unzipStream(stream, tmpFolder);
      // The pack id is the CRC32 of the archive bytes written in base 36, so identical archives
      // map to the same id and folder. Example: a CRC of 35 gives "z", and one of 36 gives "10".
      String idPack = Long.toString(crc.getValue(), 36);
      Pack pack = (Pack) getPack(idPack);
      // Si le pack est en cours d'installation, inutile de déziper.
      // On retourne le pack en question
      if (pack != null && pack.getInstallStatus() == InstallStatus.installPending) {
        // On supprime le dossier temporaire
        FsMiniSrcContent.deleteFiles(tmpFolder);
        return pack;
      }
      pack = new Pack(idPack, this, InstallStatus.installPending);
      addPack(pack);
      // On rend la main ŕ l'appelant qui peut fermer son stream.
      // L'installation se fait selon les besoins en appel synchrone ou asynchrone.
      if (pAsynchInstall && fExecutor != null) fExecutor.executeJob(new AsynchInstall(tmpFolder, pack), null);
      else if (pAsynchInstall) new Thread(new AsynchInstall(tmpFolder, pack)).start();
      else installPack(tmpFolder, pack);
      return pack;
    } catch (Exception e) {
      // Only failures before the install step reach here. installPack itself catches everything
      // and cleans its own temp folder.
      FsMiniSrcContent.deleteFiles(tmpFolder);
      throw e;
    }
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#getPack(java.lang.String) */
  public IPack getPack(String pIdPack) throws Exception {
    synchronized (fPacks) {
      return fPacks.get(pIdPack);
    }
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#uninstallPack(eu.velvevo.wsp.pack.IPack) */
  public void uninstallPack(IPack pPack) throws Exception {
    // On supprime le dossier global
    FsMiniSrcContent.tryDeleteFiles(buildFolderFromId(pPack.getIdPack()), 3);
    // On supprime le pack du PackMgr ce qui le supprime implicitement des
    // ressources chargées
    if (removePack(pPack)) {
      fireEvent(pPack, EventType.removedPack);
    }
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#listAllPacks(java.util.List) */
  public List<IPack> listAllPacks(List<IPack> pResult) throws Exception {
    if (pResult == null) pResult = new ArrayList<IPack>();
    synchronized (fPacks) {
      for (Pack pack : fPacks.values()) {
        pResult.add(pack);
      }
    }
    return pResult;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#findRes(java.lang.String, eu.velvevo.fw.initapp.ScVersion, eu.velvevo.fw.initapp.ScVersion) */
  public IRes findRes(String pResKey, ScVersion pResMaxVersion, ScVersion pResMinVersion) {
    return findRes(pResKey, null, pResMaxVersion, pResMinVersion);
  }

  /** Les ressources n'ont pas de langue : la recherche se fait sur la clé et la version. */
  public IRes findRes(String pResKey, String pLang, ScVersion pResMaxVersion, ScVersion pResMinVersion) {
    FilterRes filter = new FilterRes(pResKey, pResMaxVersion, pResMinVersion);
    for (Iterator<Pack> iterator = snapshotPacks().iterator(); iterator.hasNext();) {
      Pack item = iterator.next();
      // Only fully installed packs without a fatal error take part in lookups, so pending or
      // failed installs stay invisible.
      if (item.getInstallStatus() == InstallStatus.installed && !item.getError().isFatalError()) {
        item.listRes(filter);
      }
    }
    // This is null when no resource has the key within the version range.
    return filter.fBestMatch;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#findWspTypeDef(java.lang.String, java.lang.String, eu.velvevo.fw.initapp.ScVersion, eu.velvevo.fw.initapp.ScVersion) */
  public IWspTypeDef findWspTypeDef(String pWspTypeKey, String pPreferedWspTypeLang, ScVersion pWspTypeMaxVersion, ScVersion pWspTypeMinVersion) {
    return findWspTypeDef(pWspTypeKey, pPreferedWspTypeLang, pWspTypeMaxVersion, pWspTypeMinVersion, false);
  }

  /** pSearchInPackInError : les packs installés en erreur fatale sont aussi parcourus. */
  public IWspTypeDef findWspTypeDef(String pWspTypeKey, String pPreferedWspTypeLang, ScVersion pWspTypeMaxVersion, ScVersion pWspTypeMinVersion, boolean pSearchInPackInError) {
    FilterWspType filter = new FilterWspType(pWspTypeKey, pPreferedWspTypeLang, pWspTypeMaxVersion, pWspTypeMinVersion);
    for (Iterator<Pack> iterator = snapshotPacks().iterator(); iterator.hasNext();) {
      Pack pack = iterator.next();
      if (pack.getInstallStatus() == InstallStatus.installed && (pSearchInPackInError || !pack.getError().isFatalError())) {
        pack.listWspTypeDef(filter);
      }
    }
    return filter.fBestMatch;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#findWspOptionDefForParent(java.lang.String, java.lang.String, eu.velvevo.fw.initapp.ScVersion) */
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentWspTypeKey, String pPreferedParentWspTypeLang, ScVersion pParentWspTypeVersion) {
    FilterWspOptionForParent filter = new FilterWspOptionForParent(pParentWspTypeKey, pPreferedParentWspTypeLang, pParentWspTypeVersion);
    for (Iterator<Pack> iterator = snapshotPacks().iterator(); iterator.hasNext();) {
      Pack item = iterator.next();
      if (item.getInstallStatus() == InstallStatus.installed && !item.getError().isFatalError()) {
        item.listWspTypeDef(filter);
      }
    }
    return filter.fResult;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#findLatestWspTypeDef() */
  public List<IWspTypeDef> findLatestWspTypeDef() {
    return findLatestWspTypeDef(false);
  }

  /** pIncludeOptions : la dernière version de chaque option est aussi retournée. */
  public List<IWspTypeDef> findLatestWspTypeDef(boolean pIncludeOptions) {
    FilterLatestWspTypeDef filter = new FilterLatestWspTypeDef();
    filter.fIncludeOptions = pIncludeOptions;
    for (Iterator<Pack> iterator = snapshotPacks().iterator(); iterator.hasNext();) {
      Pack item = iterator.next();
      if (item.getInstallStatus() == InstallStatus.installed && !item.getError().isFatalError()) {
        item.listWspTypeDef(filter);
      }
    }
    return filter.fResult;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#addPackListener(eu.velvevo.wsp.pack.IPackListener) */
  public void addPackListener(IPackListener pListener) {
    fListeners.add(pListener);
  }

  /** Enlčve un listener */
  public void removePackListener(IPackListener pListener) {
    fListeners.remove(pListener);
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#setUpdtResMgr(eu.velvevo.wsp.res.IResMgr) */
  public void setUpdtResMgr(IResMgr pResMgr) {
    fResMgr = pResMgr;
  }

  /** @see eu.velvevo.wsp.pack.IPackMgr#getUpdtResMgr() */
  public IResMgr getUpdtResMgr() {
    return fResMgr;
  }

  public void setResMgr(IResMgr pResMgr) {
    fResMgr = pResMgr;
  }

  public IResMgr getResMgr() {
    return fResMgr;
  }

  public void setExecutor(IExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  /** Les installations suivantes n'ont plus d'exécuteur ; les packs chargés restent en place. */
  public void closePackMgr() {
    fExecutor = null;
  }

  /** Passe les packs installés à pCb jusqu'au premier résultat non null. */
  public <R> R inPacks(Function<IPack, R> pCb) {
    List<Pack> vPacks;
    synchronized (fPacks) {
      vPacks = new ArrayList<Pack>(fPacks.values());
    }
    for (Pack vPack : vPacks) {
      R vResult = pCb.apply(vPack);
      if (vResult != null) return vResult;
    }
    return null;
  }

  /** Copy of the packs taken under the lock of fPacks. */
  private List<Pack> snapshotPacks() {
    synchronized (fPacks) {
      return new ArrayList<Pack>(fPacks.values());
    }
  }

  /** Reading of the archive to load the associated pack. */
  protected void installPack(File pTmpFolder, Pack pPackToCreate) {
    try {
      // On cherche le packdesc et on le lit
      File packDescFile = new File(pTmpFolder, PackMgr.sPackDescFileName);
      if (!packDescFile.isFile()) throw new Exception("No " + PackMgr.sPackDescFileName + " file in this pack.");
      loadPackDesc(pPackToCreate, packDescFile);
      // Si le pack est correctement chargé",
      if (!pPackToCreate.getError().isFatalError()) {
        // On passe ses ressources ŕ installer
        List<IRes> listRes = pPackToCreate.listRes(null);
        try {
          fResMgr.dispatchStartInstallSession();
          for (IRes res : listRes) {
            String urlRes = pPackToCreate.fSourceUrlRes.get(res);
            res.installRes(FsMiniFactory.newNodeFromCanonicalFile(new File(pTmpFolder, urlRes), true));
          }
        } finally {
          // The end of the session is dispatched even if a resource fails, so the resource manager
          // never stays inside an open session.
          fResMgr.dispatchEndInstallSession();
        }
        // creation of pack folder
        File packFolder = buildFolderFromId(pPackToCreate.getIdPack());
        if (!packFolder.isDirectory() && !packFolder.mkdirs()) {
          throw new Exception("Pack folder creation failed : " + packFolder.getAbsolutePath());
        }
        // On recopie le fichier de description du pack afin que le pack soit persistant
        File packDescInstall = new File(packFolder, sPackDescFileName);
        FileOutputStream fos = new FileOutputStream(packDescInstall);
        try {
          StreamUtils.write(new FileInputStream(packDescFile), fos);
        } finally {
          fos.close();
        }
        // On indique que l'installation est terminée
        pPackToCreate.setInstallStatus(InstallStatus.installed);
        pPackToCreate.setInstallDate(packDescInstall.lastModified());
        fireEvent(pPackToCreate, EventType.addedPack);
      } else {
        pPackToCreate.setInstallStatus(InstallStatus.installFailed);
      }
    } catch (Exception e) {
      LogMgr.publishException(e);
      pPackToCreate.setErrorIfHigher(ErrorPack.unknownError);
      if (pPackToCreate.getInstallStatus() == InstallStatus.installPending) pPackToCreate.setInstallStatus(InstallStatus.installFailed);
    } finally {
      FsMiniSrcContent.deleteFiles(pTmpFolder);
    }
  }

  /** Loading the description of a pack */
  protected void loadPackDesc(Pack pPack, File pPackDescFile) throws Exception {
    try {
      PackContentHandler packContentHandler = new PackContentHandler(this, pPack);
      XMLReader xmlReader = HPoolXmlReader.hGet().hGetXmlReaderAutoPooling(true, false);
      packContentHandler.initSaxHandlerForRoot(xmlReader);
      xmlReader.parse(new InputSource(new FileInputStream(pPackDescFile)));
      pPack.setInstallDate(pPackDescFile.lastModified());
    } catch (Exception e) {
      pPack.setErrorIfHigher(ErrorPack.malformedPack);
      // Propager car en cas d'erreur, il s'agit d'un pack qui ne doit pas ętre
      // chargé ou qui est resté par erreur dans une précédente installation.
      throw e;
    }
  }

  /** Construction du dossier associé ŕ un pack */
  protected File buildFolderFromId(String pIdPack) {
    // The pack folder is the root folder joined with the id. It has no meaning in fixed mode, when
    // fRootPacks is null.
    return new File(fRootPacks, pIdPack);
  }

  /** Add a pack in local pool. */
  protected void addPack(Pack pPack) {
    synchronized (fPacks) {
      fPacks.put(pPack.getIdPack(), pPack);
    }
  }

  /** Remove a pack in local pool. */
  protected boolean removePack(IPack pPack) {
    synchronized (fPacks) {
      return fPacks.remove(pPack.getIdPack()) != null;
    }
  }

  /** Diffusion if necessary, of the ęvent creation or deletion of a pack. */
  protected void fireEvent(IPack pPack, EventType pEventType) {
    // A frozen copy of the listeners is iterated, so listeners may add or remove listeners during
    // the event. One listener's exception is logged and does not stop the others.
    List<IPackListener> listeners = fListeners.asFrozenList();
    for (IPackListener listener : listeners) {
      try {
        listener.onPackUpdate(pPack, pEventType);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  /** Dézippage de l'inputstream dans le dossier passé en paramčtre */
  protected static void unzipStream(InputStream pInputStream, File pDestFolder) throws Exception {
    ZipInputStream zipInputStream = new ZipInputStream(pInputStream);
    byte[] b = PoolBuffers.popBytes4096();
    try {
      String destRoot = pDestFolder.getCanonicalPath() + File.separator;
      ZipEntry entry = zipInputStream.getNextEntry();
      while (entry != null) {
        // Reject entries that would escape the destination folder
        if (!(new File(pDestFolder, entry.getName()).getCanonicalPath() + File.separator).startsWith(destRoot)) {
          throw new Exception("Invalid zip entry : " + entry.getName());
        }
        if (entry.isDirectory()) {
          new File(pDestFolder, entry.getName()).mkdirs();
        } else {
          File destFile = new File(pDestFolder, entry.getName());
          // Its folders are created as needed: a zip may hold no entry of their own.
          destFile.getParentFile().mkdirs();
          destFile.createNewFile();
          OutputStream os = new FileOutputStream(destFile);
          try {
            int read = 0;
            while (read >= 0) {
              read = zipInputStream.read(b);
              if (read > 0) os.write(b, 0, read);
            }
          } finally {
            os.close();
          }
        }
        entry = zipInputStream.getNextEntry();
      }
    } catch (Exception e) {
      // Cleaning the destination folder
      FsMiniSrcContent.deleteFiles(pDestFolder);
      throw e;
    } finally {
      if (zipInputStream != null) zipInputStream.close();
      // The 4096-byte buffer is borrowed from a pool and must always be returned.
      PoolBuffers.freeBytes(b);
    }
  }

  /** Création d'un dossier temporaire. Son nom commence par un _ */
  protected static File createTempFolder(File pRoot) throws Exception {
    int c = 0;
    File tmpFolder;
    for (;;) {
      // The name is "_" plus a random value from 0 to 1000000 in base 32. The "_" prefix lets
      // initPackMgr recognise and purge leftovers. After 100 name collisions this gives up.
      tmpFolder = new File(pRoot, "_" + Long.toString(Math.round(Math.random() * 1000000), 32));
      if (!tmpFolder.exists()) break;
      c++;
      if (c > 100) throw new Exception("Impossible de créer un dossier temporaire dans " + pRoot);
    }
    tmpFolder.mkdirs();
    return tmpFolder;
  }

  /**
   * Matching for selecting preferred language for installed resource.
   *
   * @param pPreferedLang preferred Lang
   * @param pLangToMatch lang to match against preferred lang
   * @return the matching score between the two languages
   */
  protected static int matchLang(String pPreferedLang, String pLangToMatch) {
    if (pLangToMatch == null) pLangToMatch = "";
    if (pPreferedLang != null && pPreferedLang.length() > 0) {
      if (pLangToMatch.equals(pPreferedLang)) return 300;
      if (pLangToMatch.startsWith(pPreferedLang)) return 299 - (pLangToMatch.length() - pPreferedLang.length());
      if (pPreferedLang.startsWith(pLangToMatch)) return 199 - (pPreferedLang.length() - pLangToMatch.length());
    } else if (pLangToMatch.length() == 0) return 300;
    if (pLangToMatch.startsWith("en")) return 100 - pLangToMatch.length();
    if (pLangToMatch.startsWith("fr")) return 90 - pLangToMatch.length();
    return 0;
  }

  /** Filter for listing the latest Wsp Type Definition */
  protected static class FilterLatestWspTypeDef extends ListFilterBase<IWspTypeDef> {
    public List<IWspTypeDef> fResult = new ArrayList<IWspTypeDef>();

    public boolean fIncludeOptions = false;

    public FilterLatestWspTypeDef() {}

    @Override
    public boolean add(IWspTypeDef pObject) {
      // on ignore les options
      if (pObject.isOption() && !fIncludeOptions) return false;
      // on vérifie si le type de wsp est éventuellement déjŕ dans la liste des résultats
      for (int i = 0; i < fResult.size(); i++) {
        IWspTypeDef resultWspTypeDef = fResult.get(i);
        // A definition whose version is equal to or lower than the kept one leaves the result
        // unchanged.
        if (resultWspTypeDef.getKey().equals(pObject.getKey()) && resultWspTypeDef.getLang().equals(pObject.getLang())) {
          // sinon on vérifie la version et si la version est supérieure, on remplace
          if (resultWspTypeDef.getVersion().compareTo(pObject.getVersion()) < 0) {
            fResult.set(i, pObject);
          }
          return true;
        }
      }
      // on ajoute la définition du type de Wsp au résultat s'il n'existe pas
      fResult.add(pObject);
      return true;
    }
  }

  /** Filter for listing the WspOption that have the selected WspType as a parent */
  protected static class FilterWspOptionForParent extends ListFilterBase<IWspTypeDef> {
    public String fParentKey;
    public String fParentLang;
    public ScVersion fParentVersion;
    public List<IWspOptionDef> fResult = new ArrayList<IWspOptionDef>();

    public FilterWspOptionForParent(String pParentKey, String pParentSpecifyLang, ScVersion pParentVersion) {
      fParentKey = pParentKey;
      fParentLang = pParentSpecifyLang;
      fParentVersion = pParentVersion;
    }

    @Override
    public boolean add(IWspTypeDef pObject) {
      // on ignore les définitions de type de pack
      if (!pObject.isOption()) return false;
      // sinon c'est une option
      IWspOptionDef wspOptionDef = (IWspOptionDef) pObject;
      // on vérifie si le parent est le bon
      if (wspOptionDef.getParentKey().equals(fParentKey) && fParentVersion.isContainedIn(wspOptionDef.getParentMaxVersion(),
          wspOptionDef.getParentMinVersion())) {
        // on vérifie la lang de l'option par rapport ŕ la lang du parent
        int scoreLang = matchLang(fParentLang, wspOptionDef.getParentLang());
        // on vérifie si l'option est éventuellement déjŕ dans la liste des résultats
        int index = -1;
        IWspOptionDef wspOptionInList = null;
        for (int i = 0; i < fResult.size(); i++) {
          if (fResult.get(i).getKey().equals(wspOptionDef.getKey())) {
            index = i;
            wspOptionInList = fResult.get(i);
            break;
          }
        }
        // l'option existe
        if (wspOptionInList != null) {
          int newScoreLang = matchLang(fParentLang, wspOptionInList.getParentLang());
          // l'option dans la liste des résultats a une lang moins bonne que lles critčres de recherches
          if (scoreLang > newScoreLang) {
            fResult.set(index, wspOptionDef);
          }
          // l'option dans la liste des résultats a une lang équivalente aux critčres de recherches
          else if (scoreLang == newScoreLang) {
            if (wspOptionInList.getVersion().compareTo(wspOptionDef.getVersion()) < 0) {
              fResult.set(index, wspOptionDef);
            }
          }
          return true;
        }
        // on ajoute l'option ŕ la liste des résultats
        fResult.add(wspOptionDef);
      }
      return true;
    }
  }

  /** Filter for finding a WspType */
  protected static class FilterWspType extends ListFilterBase<IWspTypeDef> {
    /**
     * Selects a single type definition with the given key in the version range. Language score has
     * priority; version breaks ties. A first match is kept even with a score of 0.
     */
    public String fKey;
    public String fPreferedLang;
    public ScVersion fMaxVersion;
    public ScVersion fMinVersion;
    public IWspTypeDef fBestMatch = null;
    public int fMatchLangScore = 0;

    public FilterWspType(String pKey, String pPreferedLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
      fKey = pKey;
      fPreferedLang = pPreferedLang;
      fMaxVersion = pMaxVersion;
      fMinVersion = pMinVersion;
    }

    @Override
    public boolean add(IWspTypeDef pObject) {
      if (pObject.getKey().equals(fKey) && pObject.getVersion().isContainedIn(fMaxVersion, fMinVersion)) {
        // get score for preferred lang
        int matchLangScore = matchLang(fPreferedLang, pObject.getLang());
        // match ?
        if (fBestMatch != null) {
          // if better lang match, then retained
          if (matchLangScore > fMatchLangScore) {
            fBestMatch = pObject;
            fMatchLangScore = matchLangScore;
          }
          // if lang matching is same score, compare version
          else if (matchLangScore == fMatchLangScore) if (fBestMatch.getVersion().compareTo(pObject.getVersion()) < 0) {
            fBestMatch = pObject;
            fMatchLangScore = matchLangScore;
          }
        }
        // else this is first match
        else {
          fBestMatch = pObject;
          fMatchLangScore = matchLangScore;
        }
      }
      return true;
    }
  }

  /** Filter for finding a resource */
  protected static class FilterRes extends ListFilterBase<IRes> {
    public String fKey;
    public ScVersion fMaxVersion;
    public ScVersion fMinVersion;
    public IRes fBestMatch = null;

    public FilterRes(String pKey, ScVersion pMaxVersion, ScVersion pMinVersion) {
      fKey = pKey;
      fMaxVersion = pMaxVersion;
      fMinVersion = pMinVersion;
    }

    @Override
    public boolean add(IRes pObject) {
      if (pObject.getKey().equals(fKey) && pObject.getVersion().isContainedIn(fMaxVersion, fMinVersion)) {
        // match ?
        if (fBestMatch != null) {
          // if better version match then retained
          if (fBestMatch.getVersion().compareTo(pObject.getVersion()) < 0) fBestMatch = pObject;
        }
        // else this is first match
        else fBestMatch = pObject;
      }
      return true;
    }
  }

  /** Runnable gérant l'asynchronisme d'installation d'un pack */
  protected class AsynchInstall implements IJob {

    File fTmpFolder;
    Pack fPack;

    AsynchInstall(File pTmpFolder, Pack pPack) {
      fTmpFolder = pTmpFolder;
      fPack = pPack;
    }

    @Override
    public void run() {
      installPack(fTmpFolder, fPack);
    }
  }

}
