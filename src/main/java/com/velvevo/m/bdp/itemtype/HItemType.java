package com.velvevo.m.bdp.itemtype;

import eu.velvevo.wsp.module.changeinfo.IModuleChangeInfo;
import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.ISgnModule;
import com.velvevo.m.bdp.module.create.IHModuleCreate;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HCollections;
import com.velvevo.s.fw.utils.HIntArrayList;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Type d'item compilé à partir d'une feuille de stockage : charge les modules déclarés et expose les modules par défaut.
 */
public class HItemType implements IHItemType, IItemType.IItemTypeInternal, IHItemUpdatesListener {

  /**
   * Si true alors l'itemtype est compilé dès sa construction et à chaque réinitialisation.
   */
  static public boolean sCompilInSynch = false;

  /**
   * C'est la référence à l'items qui a charger l'itemType.
   */
  protected IHRepository fRepos = null;
  protected IHWorkspace fWsp = null;
  protected IHItem fItem = null;

  /**
   * C'est le format du contenu de la feuille de stockage associée. résultat de sa recherche et mise en cache.
   */
  protected String fContentFormat = null;

  /** Mode d'historique de ses items : 0 (auto, celui du workspace), aucune définition ne le change. */
  protected int fHistoMode = 0;

  /**
   * Ce sont les code des modules déclarés comme module par défaut de cet itemtype. Eléments issue de la déclaration de la compilation.
   */
  protected String fCdModuleSave = null;
  protected String fCdModuleIdentif = null;
  protected String fCdModulePres = null;
  protected String fCdModuleRename = null;
  protected String fCdModuleCreate = null;

  /**
   * Les modules de l'iem type, triés par code de module. List de IHModule
   */
  protected List fModules = null;
  protected boolean fModulesCheckComplete = false;

  /**
   * Les modules de traitement par défaut. Correspond aux modules définis par défaut dans la compilation ou, à défaut, aux premiers modules de ces types trouvés.
   */
  protected IHModuleSave fModuleSave = null;
  protected IHModuleIdentif fModuleIdentif = null;
  protected IHModulePres fModulePres = null;
  protected IHModuleRename fModuleRename = null;

  /**
   * L'identification dans la hierarchie de types de l'item type.
   */
  protected List fParents = null;

  /**
   * C'est la signature de l'item type.
   * 
   * Elle est fixée à la compilation par la méthode xSetItemTypeSgn()
   */
  protected String fItemTypeSignature = null;

  /**
   * Les problèmes déclarés lors de la compilation. Null s'il n'y en a pas.
   */
  protected List fCompilProblems = null;

  /**
   * liste des id des items utilisés pour cetitem type. Doit être synchronisé pour s'y abonner ou s'en désabonner.
   */
  protected List fItemUsed = new ArrayList();

  /**
   * Status du contenu des items de ce type (1 : fichier, 2 : dossier), fixé à la compilation.
   */
  protected int fContentStatus = 1;

  protected static ArrayList sPoolSaxParsers = new ArrayList();

  public HItemType(IHRepository pRepos, IHItem pItem) {
    fItem = pItem;
    fRepos = pRepos;
    // Compiles at construction only when sCompilInSynch is set; otherwise compilation waits for
    // the first getter.
    if (sCompilInSynch) xLoadItemType();
  }

  public HItemType(IHWorkspace pWS, IHItem pItem) {
    fItem = pItem;
    fWsp = pWS;
    // For a workspace-backed type, the repository is always the workspace's own.
    fRepos = pWS.hGetRepository();
    if (sCompilInSynch) xLoadItemType();
  }

  /**
   * Indique si l'item courant est l'un des dérivés de la référence spécifiée.
   * <p>
   * C'est la hiérarchie complete du type {@link #hGetItemTypeParents()} qui est explorée ce qui revient à comparer si un item est de type ou une sous classe du type spécifié pour comparaison. Ceci sans
   * tenir compte des versions des types parents.
   * <p>
   * Si la référence passée est null alors la méthode retourne false
   * 
   * @param pCdSpaceRef
   * @param pCdRef
   * @return
   * @throws Exception
   */
  final public boolean hIsDerivedFrom(String pUriRef) throws Exception {
    if (pUriRef == null) return false;
    HQCode vRef = HQCode.hCreate(pUriRef);
    return hIsDerivedFrom(vRef.hGetSpace(), vRef.hGetCode());
  }

  final public boolean hIsDerivedFrom(String pCdSpaceRef, String pCdRef) throws Exception {
    // A null reference never matches.
    if ((pCdSpaceRef == null) || (pCdRef == null)) {
      return false;
    }
    List parents = xGetParents();
    HQCode qc;
    for (int i = 0; i < parents.size(); i++) {
      qc = (HQCode) parents.get(i);
      // Only code and space are compared. Versions play no part.
      if (qc.hGetCode().equals(pCdRef)) {
        if (qc.hGetSpace().equals(pCdSpaceRef)) return true;
      }
    }
    return false;
  }

  /**
   * Cached until xReset. The first entry is the item's own space and code. Each system/parent
   * reference then contributes the full parent list of its type, depth first. If the referenced
   * type cannot be found, only its space and code are added. The type is looked up in the
   * workspace, or in the repository for a type loaded from it.
   */
  final protected synchronized List xGetParents() throws Exception {
    if (fParents == null) {
      fParents = new ArrayList(2);
      fParents.add(new HQCode(fItem.hGetSpace(), fItem.hGetCode()));
      final Iterator attrs = fItem.hGetAttrs();
      HItemType refItemType;
      while (attrs.hasNext()) {
        final IHAttr attr = (IHAttr) attrs.next();
        if ((attr.hGetTypeAttr() == "Ref") && attr.hGetSpace().equals("system") && attr.hGetName().equals("parent")) {
          refItemType = (HItemType) ((fWsp != null) ? fWsp.hGetItemType(attr.getRefUri()) : fRepos.hGetItemType(attr.getRefUri()));
          if (refItemType != null) fParents.addAll(refItemType.xGetParents());
          else {
            fParents.add(HQCode.hCreate(attr.getRefUri()));
          }
        }
      }
    }
    return fParents;
  }

  /**
   * Charger le type s'il ne l'est pas. Compilé si besoin l'itemtype.
   * 
   * Attention les problèmes éventuels ne sont pas levés.
   */
  final public synchronized IHModule hGetModule(String pCodeModule) throws Exception {
    if (pCodeModule == null) return null;
    // Compiles on first use. Afterwards fModules is never null until xReset, even when compilation
    // failed.
    if (fModules == null) xLoadItemType();

    // Le tableau de modules est maintenu trié par code de module
    // Binary search pour trouver un module ayant le code
    int down = 0;
    int up = fModules.size() - 1;
    while (down <= up) {
      // Midpoint of the search range, for example down 0 and up 4 give mid 2.
      final int mid = (down + up) >> 1;
      final IHModule module = (IHModule) fModules.get(mid);
      final int comparison = module.hGetCodeModule().compareTo(pCodeModule);
      if (comparison < 0) {
        down = mid + 1;
      }
      else if (comparison > 0) {
        up = mid - 1;
      }
      else return module;
    }
    return null;
  }

  /**
   * Charger le type s'il ne l'est pas. Compilé si besoin l'itemtype.
   * 
   * Attention les problèmes éventuels ne sont pas levés.
   */
  final public synchronized ISgnModule hGetSgnModule(String pCodeModule, String pCdSgnOrigine) throws Exception {
    if (pCodeModule == null) return null;
    if (fModules == null) xLoadItemType();

    // Le tableau de modules est maintenu trié par code de module
    // Binary search pour trouver un module ayant le code
    int down = 0;
    int up = fModules.size() - 1;
    while (down <= up) {
      int mid = (down + up) >> 1;
      IHModule module = (IHModule) fModules.get(mid);
      int comparison = module.hGetCodeModule().compareTo(pCodeModule);
      if (comparison < 0) {
        down = mid + 1;
      }
      else if (comparison > 0) {
        up = mid - 1;
      }
      else {
        // Meilleure correspondance de signature trouvée parmi les modules de même code
        int maxIntSgnFound = 0;
        ISgnModule foundModule = null;
        int intSgn;
        // Parcours des modules de même code situés avant, une correspondance à 100 est retenue immédiatement
        down = mid;
        do {
          if (module instanceof ISgnModule) {
            intSgn = ((ISgnModule) module).isMatchSgn(pCdSgnOrigine);
            if (intSgn == 100) return (ISgnModule) module;
            else if (intSgn > maxIntSgnFound) {
              foundModule = (ISgnModule) module;
              maxIntSgnFound = intSgn;
            }
          }
          // Stops at index 0 so the backward scan never reads index -1.
          if (down == 0) break;
          module = (IHModule) fModules.get(--down);
        } while (module.hGetCodeModule().equals(pCodeModule));

        // Puis parcours des modules de même code situés après
        int next = mid + 1;
        while (next < fModules.size() && (module = (IHModule) fModules.get(next++)).hGetCodeModule().equals(pCodeModule)) {
          if (module instanceof ISgnModule) {
            intSgn = ((ISgnModule) module).isMatchSgn(pCdSgnOrigine);
            if (intSgn == 100) return (ISgnModule) module;
            else if (intSgn > maxIntSgnFound) {
              foundModule = (ISgnModule) module;
              maxIntSgnFound = intSgn;
            }
          }
        }
        return foundModule;
      }
    }
    return null;
  }

  /**
   * Returns the first assignable module in code order, or null if there is none.
   */
  final public synchronized IHModule hGetModuleByClass(Class pModuleClass) throws Exception {
    if (fModules == null) xLoadItemType();
    IHModule module;
    for (int i = 0; i < fModules.size(); i++) {
      module = (IHModule) fModules.get(i);
      if (pModuleClass.isAssignableFrom(module.getClass())) return module;
    }
    return null;
  }

  /**
   * Appends matches to the caller's list without clearing it first.
   */
  final public synchronized void hListModulesByClass(List pModulesExistants, Class pModuleClass) throws Exception {
    if (fModules == null) xLoadItemType();
    IHModule module;
    for (int i = 0; i < fModules.size(); i++) {
      module = (IHModule) fModules.get(i);
      if (pModuleClass.isAssignableFrom(module.getClass())) pModulesExistants.add(module);
    }
  }

  /**
   * Charger le type s'il ne l'est pas.
   */
  final public synchronized IHModuleIdentif hGetModuleIdentif() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleIdentif;
  }

  /**
   * Charger le type s'il ne l'est pas.
   */
  final public synchronized IHModuleSave hGetModuleSave() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleSave;
  }

  /**
   * Charger le type s'il ne l'est pas.
   */
  final public synchronized IHModuleRename hGetModuleRename() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleRename;
  }

  /**
   * Charger le type s'il ne l'est pas.
   */
  final public synchronized IHModulePres hGetModulePres() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModulePres;
  }

  /**
   * Charger le type s'il ne l'est pas.
   */
  final public synchronized IHModuleCreate hGetModuleCreate() throws Exception {
    if (fModules == null) xLoadItemType();
    // Once a create code is declared, there is no fallback by class. A module that is missing or
    // of another type yields null.
    if (fCdModuleCreate != null) {
      IHModule module = hGetModule(fCdModuleCreate);
      if (module != null) if (module instanceof IHModuleCreate) return (IHModuleCreate) module;
      return null;
    }
    else return (IHModuleCreate) hGetModuleByClass(IHModuleCreate.class);
  }

  /**
   * Retourne le format du contenu avec lequel l'item a été enregistré sur le workspazce.
   * 
   * Cherche l'attribut système system/format.
   * 
   * @return le format du contenu de l'item. Binary si l'attribut n'a pas été spécifié à l'enregistrement.
   * @throws Exception
   */
  public final synchronized int hGetHistoMode() throws Exception {
    return fHistoMode;
  }

  final public String hGetContentFormat() throws Exception {
    // Cached on first call and kept across xReset. Defaults to "binary" when the item has no
    // system/format attribute.
    if (fContentFormat == null) {
      final IHAttr attr = fItem.hGetAttr("system", "format");
      if (attr != null) fContentFormat = attr.hGetStringValue();
      else fContentFormat = "binary";
    }
    return fContentFormat;
  }

  /**
   * Retourne la signature de l'item type, établie à la compilation.
   */
  final public synchronized String hGetItemTypeSignature() throws Exception {
    if (fModules == null) xLoadItemType();
    return fItemTypeSignature;
  }

  /**
   * Retourne true si l'item type correspond à un item chargé à partir d'un workspace ce qui peut donc autoriser la mise à jour.
   * 
   * @return false si l'objet n'est pas chargé depuis un workspace.
   * 
   */
  final public boolean hIsWritable() {
    // Only types loaded from a workspace are writable.
    return fWsp != null;
  }

  /**
   * retourne le repository d'origine de l'itemtype. Celui d'ou il a été chargé.
   */
  final public IHRepository hGetRepository() {
    return fRepos;
  }

  /**
   * retoune le workspace d'ou provient l'item type.
   * 
   * @return null si l'item type provient d'un repository et n'est pas modifiable.
   */
  final public IHWorkspace hGetWorkspace() {
    return fWsp;
  }

  /**
   * Charger le type s'il ne l'est pas. Compiler s'il ne l'est pas.
   * 
   * @return Les problèmes existants sur l'itemtype
   */
  final public synchronized Iterator hGetCompilProblems() {
    if (fModules == null) xLoadItemType();
    // A type without problems yields an empty iterator, never null.
    return (fCompilProblems == null) ? HCollections.hEmptyIterator() : fCompilProblems.iterator();
  }

  /**
   * Charger le type s'il ne l'est pas.
   * 
   * @return L'état du type en fonction de ses erreurs/warning : 1 sans problème, 2 avec avertissements, 3 avec erreurs.
   */
  final public synchronized int hGetCompilStatus() {
    if (fModules == null) xLoadItemType();
    // Modules check their problems lazily, through wCheckCompilProblems, the first time the status
    // is requested.
    if (!fModulesCheckComplete) { // On ne vérifie qu'une fois la compil complet des modules, jusqu'à la prochaine réinitialisation
      for (int i = 0; i < fModules.size(); i++)
        ((IHModule) fModules.get(i)).wCheckCompilProblems();
      fModulesCheckComplete = true;
    }
    // No problem list, or an empty one, means status 1. Warnings alone give 2, and any Error gives
    // 3.
    if (fCompilProblems == null || fCompilProblems.size() == 0) return 1;
    // Comparaison par == : le type "Error" est attendu sous forme internalisée
    for (int i = 0; i < fCompilProblems.size(); i++)
      if (((IHProblem) fCompilProblems.get(i)).hGetType() == "Error") return 3;
    return 2;
  }

  /**
   * Recompile l'itemtype depuis l'item lui-même. Par exemple après que celui-ci soit modifié.
   */
  final public synchronized void hCompilAgain() {
    // Reset comes first, so the old modules are removed and subscriptions dropped before compiling
    // again.
    xReset();
    xLoadItemType();
  }

  /**
   * Keeps fModules sorted by module code, which the binary searches rely on. When the code already
   * exists, an ISgnModule is inserted beside the existing entry, so several modules can share one
   * code. Any other module replaces the entry. Example: codes [a, c] plus a new b gives down = 1,
   * so the list becomes [a, b, c]. fModules must be non-null, which holds while xLoadItemType
   * runs.
   */
  public void wSetModule(String pCodeModule, IHModule pModule) {
    int down = 0;
    int up = fModules.size() - 1;
    while (down <= up) {
      int mid = (down + up) >> 1;
      int comparison = ((IHModule) fModules.get(mid)).hGetCodeModule().compareTo(pCodeModule);
      if (comparison < 0) {
        down = mid + 1;
      }
      else if (comparison > 0) {
        up = mid - 1;
      }
      else {
        // Inserting at mid places the new module just before the existing entry with the same
        // code.
        if (pModule instanceof ISgnModule) fModules.add(mid, pModule); // Insertion !
        else fModules.set(mid, pModule);// remplacement
        return;
      }
    }
    fModules.add(down, pModule); // Insertion à la descente
  }

  /**
   * The list is created on the first problem, so null means no problem was recorded.
   */
  public void wAddCompilProblem(IHProblem pProblem) {
    if (fCompilProblems == null) fCompilProblems = new ArrayList();
    fCompilProblems.add(pProblem);
  }

  /**
   * Only workspace-backed item types subscribe. A repeated id is ignored, so each used item gets a
   * single subscription until the next reset.
   */
  public void wAddUsedItem(String pUriUsedItem) { // Abonnement aux mises à jour des items utilisés par la compilation
    if (fWsp != null && !fItemUsed.contains(pUriUsedItem)) {
      fItemUsed.add(pUriUsedItem);
      fWsp.hSubscribeItemUpdates(pUriUsedItem, this);
    }
  }

  /**
   * This only discards the compiled state. Recompilation happens on the next lazy getter call.
   */
  public void hItemUpdated(HItemUpdatesEvent pUpdateEventInfo) {
    // Appellé depuis workspace à qui on s'est abonné
    xReset();
  }

  public void wRemove() {
    xReset();
  }

  /**
   * After a reset, compilation happens immediately only when sCompilInSynch is set; otherwise it
   * waits for the next getter.
   */
  public void wReset() {
    xReset();
    if (sCompilInSynch) xLoadItemType();
  }

  /**
   * Each module gets wRemove before the list is dropped. Subscriptions are cancelled through fWsp,
   * which is non-null whenever fItemUsed holds ids, because wAddUsedItem only records ids when
   * fWsp is set. fContentFormat and fItemTypeSignature are not cleared here.
   */
  synchronized protected void xReset() {
    if (fModules != null) for (int i = 0; i < fModules.size(); i++)
      ((IHModule) fModules.get(i)).wRemove();
    fModules = null;
    fModuleSave = null;
    fModuleIdentif = null;
    fModulePres = null;
    fModuleRename = null;
    fCompilProblems = null;
    fParents = null;
    fModulesCheckComplete = false;
    fCdModuleSave = null;
    fCdModuleIdentif = null;
    fCdModulePres = null;
    fCdModuleRename = null;
    fCdModuleCreate = null;
    for (int i = 0; i < fItemUsed.size(); i++) {
      fWsp.hUnsubscribeItemUpdates((String) fItemUsed.get(i), this);
    }
    fItemUsed.clear();
  }

  // ** Public Methods **
  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetCode()
   */
  final public String hGetCode() {
    return fItem.hGetCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetSpace()
   */
  final public String hGetSpace() {
    return fItem.hGetSpace();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetId()
   */
  final public int hGetId() {
    return fItem.hGetId();
  }

  final public String getUri() {
    return fItem.getUri();
  }

  /** Uri de la feuille de stockage qu'est ce type : celle de son item (le type des items de ce type). */
  final public String getUriSs() {
    return fItem.getUri();
  }

  final public IWspSrc getSrcNode() {
    return fItem.getSrcNode();
  }

  /**
   * Status du contenu des items de ce type : 1 pour un fichier, 2 pour un dossier.
   */
  final public synchronized int hGetContentStatus() {
    if (fModules == null) xLoadItemType();
    return fContentStatus;
  }

  protected void setContentStatus(int pContentStatus) {
    fContentStatus = pContentStatus;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetIdSs()
   */
  final public int hGetIdSs() {
    return fItem.hGetIdSs();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetVersion()
   */
  final public String hGetVersion() {
    return fItem.hGetVersion();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetVersionComment()
   */
  final public String hGetVersionComment() {
    return fItem.hGetVersionComment();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetItemType()
   */
  final public IHItemType hGetItemType() {
    return fItem.hGetItemType();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetItemTypeParents()
   */
  final public List hGetItemTypeParents() throws Exception {
    return xGetParents();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetTitle()
   */
  final public String hGetTitle() {
    return fItem.hGetTitle();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetSignature()
   */
  final public String hGetSignature() {
    return fItem.hGetSignature();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetStatus()
   */
  final public int hGetStatus() {
    return fItem.hGetStatus();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetUser()
   */
  final public String hGetUser() {
    return fItem.hGetUser();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetModifDt()
   */
  final public Date hGetModifDt() throws Exception {
    return fItem.hGetModifDt();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetAttr(java.lang.String, java.lang.String)
   */
  final public IHAttr hGetAttr(String pCdSpace, String pCdAttr) throws Exception {
    return fItem.hGetAttr(pCdSpace, pCdAttr);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hCountAttrs()
   */
  final public int hCountAttrs() throws Exception {
    return fItem.hCountAttrs();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetAttrs()
   */
  final public Iterator hGetAttrs() throws Exception {
    return fItem.hGetAttrs();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetAllProblems()
   */
  final public Iterator hGetAllProblems() throws Exception {
    return fItem.hGetAllProblems();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetContentProblemByCode(java.lang.String)
   */
  final public IHProblem hGetContentProblemByCode(String pCodeProblem) {
    return fItem.hGetContentProblemByCode(pCodeProblem);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetContentProblems()
   */
  final public Iterator hGetContentProblems() throws Exception {
    return fItem.hGetContentProblems();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hSetItemType(com.velvevo.m.bdp.itemtype.IHItemType)
   */
  final public void hSetItemType(IHItemType pItemType) throws Exception {
    fItem.hSetItemType(pItemType);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hSetUser(java.lang.String)
   */
  final public void hSetUser(String pUser) throws Exception {
    fItem.hSetUser(pUser);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hAddAttr(java.lang.String, java.lang.String, java.lang.String)
   */
  final public IHAttr hAddAttr(String pCdSpace, String pCdAttr, String pValeurAttr) throws Exception {
    return fItem.hAddAttr(pCdSpace, pCdAttr, pValeurAttr);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hRemoveAttr(java.lang.String, java.lang.String)
   */
  final public int hRemoveAttr(String pCdSpace, String pCdAttr) throws Exception {
    return fItem.hRemoveAttr(pCdSpace, pCdAttr);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hAddContentError(java.lang.String, java.lang.String, java.lang.String)
   */
  final public IHProblem hAddContentError(String pCodeProblem, String pTitre, String pMessage) {
    return fItem.hAddContentError(pCodeProblem, pTitre, pMessage);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hAddContentWarning(java.lang.String, java.lang.String, java.lang.String)
   */
  final public IHProblem hAddContentWarning(String pCodeProblem, String pTitle, String pMessage) {
    return fItem.hAddContentWarning(pCodeProblem, pTitle, pMessage);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hRemoveContentProblems()
   */
  final public void hRemoveContentProblems() throws Exception {
    fItem.hRemoveContentProblems();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hWriteItem(java.io.Writer)
   */
  final public void hWriteItem(Writer pWriter) throws Exception {
    fItem.hWriteItem(pWriter);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hCreateSaxContentHandler()
   */
  final public ContentHandler hCreateSaxContentHandler() {
    return fItem.hCreateSaxContentHandler();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hAddSubItem(java.lang.String, java.lang.String)
   */
  public void hAddSubItem(String sgnSubItem, String codeSubItem) {
    fItem.hAddSubItem(sgnSubItem, codeSubItem);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetSubItemSgn(java.lang.String)
   */
  public String hGetSubItemSgn(String sgnSubItem) throws Exception {
    return fItem.hGetSubItemSgn(sgnSubItem);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hGetSubItems()
   */
  public Iterator hGetSubItems() throws Exception {
    return fItem.hGetSubItems();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.velvevo.m.bdp.item.IHItem#hCountSubItems()
   */
  public int hCountSubItems() throws Exception {
    return fItem.hCountSubItems();
  }

  // ** Protected Methods **
  protected void xLoadItemType() {
    // fModules is set to a non-null list before parsing, so modules registered by the SAX handler
    // through wSetModule have a list to go into. It also means a failed compilation leaves an
    // empty list, so the lazy getters do not retry until xReset clears it.
    fModules = new ArrayList(12);
    // The default modules are resolved only if parsing succeeded. Otherwise the only result is the
    // compile problem added by xLoadItemTypeParse.
    if (xLoadItemTypeParse(this, null)) xLoadItemTypeEnd();
  }

  protected boolean xLoadItemTypeParse(HItemType pItemType, IHTransaction pTrans) {
    // Only items with status 1 or 2 are compiled. Any other status adds an Error problem and skips
    // parsing.
    if (fItem.hGetStatus() != 1 && fItem.hGetStatus() != 2) { // Vérification du status
      pItemType.wAddCompilProblem(new HProblem("Error", "system.itemInvalide", "La feuille de stockage '" + hGetSpace() + "/" + hGetCode() + "' n'est pas dans un état valide.", null));
      return false;
    }
    InputStream reader = null;
    try {
      XMLReader xmlReader = xGetXmlReader();
      // Uses the caller's transaction if one is given. Otherwise it opens one on the workspace; a
      // type loaded from a repository reads its content without one.
      IHTransaction trans = (pTrans != null || fWsp == null) ? pTrans : fWsp.hTransactionOpen();
      try {
        reader = ((fWsp != null) ? fWsp.hGetContentAccess() : fRepos.hGetContentAccess()).hReadStream(fItem, null, null, trans);
        xmlReader.setContentHandler(xCreateItemTypeSaxHanlder(xmlReader, pItemType, trans));
        xmlReader.parse(new InputSource(reader));
      }
      finally {
        // La transaction n'est terminée ici que si elle a été ouverte par cette méthode
        if (pTrans == null && fWsp != null) {
          fWsp.hTransactionCommit(trans);
        }
        // Returned to the pool even when parsing throws.
        xFreeXmlReader(xmlReader);
      }
      return true;
    }
    catch (Exception e) {
      // Failures are not rethrown. They become an Error problem on pItemType, which then drives
      // hGetCompilStatus to 3.
      pItemType.wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
      return false;
    }
    finally {
      // The stream is closed last, after the transaction has ended. Errors on close are ignored.
      if (reader != null) try {
        reader.close();
      }
      catch (Exception e) {}
    }
  }

  protected void xLoadItemTypeEnd() {
    try {
      IHModule module;
      // A null identification code makes hGetModule return null. Unlike rename and presentation,
      // there is no fallback search by class, so fModuleIdentif stays null.
      if ((module = hGetModule(fCdModuleIdentif)) != null) {
        if (module instanceof IHModuleIdentif) fModuleIdentif = (IHModuleIdentif) module;
        else {
          wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleIdentifUndefined", new StringBuffer().append("Le module de code '").append(fCdModuleIdentif).append(
              "' défini comme module d'identification par défaut n'est pas de type 'identification'.").toString(), null));
        }
      }
      if (fCdModuleSave != null) {
        if ((module = hGetModule(fCdModuleSave)) != null) {
          if (module instanceof IHModuleSave) fModuleSave = (IHModuleSave) module;
          else {
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleEnregError", new StringBuffer().append("Le module de code '").append(fCdModuleSave).append(
                "' défini comme module d'enregistrement par défaut n'est pas de type 'enregistrement'.").toString(), null));
          }
        }
        else if (fWsp != null) {
          wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleEnregUndefined", new StringBuffer().append("Le module de code '").append(fCdModuleSave).append(
              "' défini comme module d'enregistrement par défaut n'existe pas.").toString(), null));
        }
      }
      else {
        // With no declared save code, a default HModuleSave with an empty code is used. It is not
        // added to fModules, so hGetModule never returns it.
        fModuleSave = new HModuleSave(this, "");
      }
      if (fCdModuleRename != null) {
        if ((module = hGetModule(fCdModuleRename)) != null) {
          if (module instanceof IHModuleRename) fModuleRename = (IHModuleRename) module;
          else {
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleRenameUndefined", new StringBuffer().append("Le module de code '").append(fCdModuleRename).append(
                "' défini comme module de renommage par défaut n'est pas de type 'Renommage'.").toString(), null));
          }
        }
      }
      else fModuleRename = (IHModuleRename) hGetModuleByClass(IHModuleRename.class);
      if (fCdModulePres != null) {
        if ((module = hGetModule(fCdModulePres)) != null) {
          if (module instanceof IHModulePres) fModulePres = (IHModulePres) module;
          else {
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.modulePresUndefined", new StringBuffer().append("Le module de code '").append(fCdModulePres).append(
                "' défini comme module de présentation par défaut n'est pas de type 'Présentation'.").toString(), null));
          }
        }
      }
      else fModulePres = (IHModulePres) hGetModuleByClass(IHModulePres.class);
      if (fCdModuleCreate != null) {
        module = hGetModule(fCdModuleCreate);
        // A missing module (null) also triggers this warning, since instanceof is false for null.
        // The create module is not cached: hGetModuleCreate looks it up on every call.
        if (!(module instanceof IHModuleCreate)) {
          wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleCreateUndefined", new StringBuffer().append("Le module de code '").append(fCdModuleCreate).append(
              "' défini comme module de création par défaut n'est pas de type 'Création'.").toString(), null));
        }
      }

      // Linking runs last, once every module is registered and the defaults are chosen.
      for (int i = 0; i < fModules.size(); i++)
        ((IHModule) fModules.get(i)).wLinkModules();

    }
    catch (Exception e) {
      // An exception while resolving defaults or linking becomes an Error problem. Defaults set
      // before the failure are kept.
      wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
    }
  }

  protected ContentHandler xCreateItemTypeSaxHanlder(XMLReader pXmlReader, HItemType pItemType, IHTransaction pTrans) {
    return new XItemTypeSaxHandler(pXmlReader, pItemType, pTrans);
  }

  public String toString() {
    return new StringBuffer().append("<itemType>").append(fItem).append("</itemType>").toString();
  }

  protected static final XMLReader xGetXmlReader() throws Exception {
    return HPoolXmlReader.hGet().hGetXmlReader(true, false);
  }

  protected static final void xFreeXmlReader(XMLReader pXmlReader) {
    // Every reader taken with xGetXmlReader must be returned here, including after a failure.
    HPoolXmlReader.hGet().hFreeXmlReader(pXmlReader);
  }

  protected void xSetItemTypeSgn(String pItemTypeSgn) {
    // The signature is interned. A null signature stays null.
    fItemTypeSignature = (pItemTypeSgn != null) ? pItemTypeSgn.intern() : null;
  }


  // ** IItemType : le type d'item vu par les clients de eu.velvevo.wsp **

  /** Les items de ce type donnent à leurs clients l'uri de leur feuille de stockage : celle de ce type. */
  public String getCodeType() {
    return getUri();
  }

  public IItemDef getItemHolder() {
    try {
      return getSrcNode().getAspect(eu.velvevo.wsp.item.IWspSrc.ITEMDEF_ASPECT_TYPE);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "La définition de l'item du type '%s' est inaccessible.", getUri());
    }
  }

  public String getSignatureType() {
    try {
      return hGetItemTypeSignature();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public int getItemContentStatus() {
    return hGetContentStatus();
  }

  public IHModule getModule(String pCodeModule) {
    try {
      return hGetModule(pCodeModule);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public ISgnModule getSgnModule(String pCodeSgn, String pHow) {
    try {
      return hGetSgnModule(pCodeSgn, pHow);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public IHModuleIdentif getModuleIdentif() {
    try {
      return hGetModuleIdentif();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public IHModuleSave getModuleSave() {
    try {
      return hGetModuleSave();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public IHModuleRename getModuleRename() {
    try {
      return hGetModuleRename();
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public IModuleChangeInfo getModuleChangeInfo() {
    try {
      return (IModuleChangeInfo) hGetModuleByClass(IModuleChangeInfo.class);
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Le type '%s' n'a pu être compilé.", getUri());
    }
  }

  public int getCompilStatus() {
    return hGetCompilStatus();
  }

  public Iterator getCompilProblems() {
    return hGetCompilProblems();
  }

  public IHWorkspace getWorkspace() {
    return hGetWorkspace();
  }

  /** Les classes nommées par le type sont celles de l'application. */
  public ClassLoader getClassLoader() {
    return ClassLoading.getClassLoader();
  }

  /** Le problème est gardé sous la forme des problèmes de compilation du type (IHProblem). */
  public void addCompilProblem(IItemProblem pProblem) {
    wAddCompilProblem(new HProblem(pProblem.getProblemType().label, pProblem.getProblemCode(), pProblem.getProblemMessage(), pProblem.getProblemDetails()));
  }
}
