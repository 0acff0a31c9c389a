/*
 * Wraps a stored item whose XML content describes a model, and compiles that content on first use
 * into a list of modules sorted by module code. Compilation also sets the default identification,
 * save, rename and presentation modules, the histo mode, the signature and any compilation
 * problems. Most getters are synchronized and call xLoadItemType when fModules is null. xReset
 * clears all compiled state, so the next access recompiles, and an update on any item a module
 * declared as used triggers that reset. Parsing borrows a pooled SAX parser and reads the content
 * inside a transaction. Ancestry comes from system parent reference attributes, and identity and
 * attribute calls go straight to the wrapped item.
 */
package com.velvevo.m.bdp.itemtype;

import com.velvevo.m.bdp.item.HItemUpdatesEvent;
import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHItemUpdatesListener;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.base.HProblem;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.create.IHModuleCreate;
import com.velvevo.m.bdp.module.identif.IHModuleIdentif;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.IHModuleSave;
import com.velvevo.m.bdp.transaction.IHTransaction;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCollections;
import com.velvevo.s.fw.utils.HIntArrayList;

import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves as the compiled model and also as a listener on the items its modules depend on, so
 * changes to those items reset it through hItemUpdated.
 */
public class HItemType implements IHItemType, IHItemUpdatesListener {

  /**
   * Si true, le xml d'un itemType est compilé dés qu'il est chargé. SI false,
   * la compile est lazy, ne se fait qu'au premier usage du modele.
   */
  public static boolean sCompilInSynch = false;
  /**
   * Xerces parsers kept for reuse by every instance, guarded by synchronizing on the list itself;
   * a parser is taken from the end and added back after a reset.
   */
  protected static ArrayList sPoolSaxParsers = new ArrayList();

  /**
   * Leager valorisé
   */
  protected IHRepository fRepos = null;
  /**
   * Non-null only for workspace-backed types: that makes the type writable, turns on subscriptions
   * to used items, and makes self-opened transactions end with a commit instead of a close.
   */
  protected IHWorkspace fWsp = null;
  /**
   * Storage item whose content is the XML parsed at compilation; every identity and attribute
   * accessor below forwards to it.
   */
  protected IHItem fItem = null;

  /**
   * Lazy par {@link #hGetContentFormat()}
   */
  protected String fContentFormat = null; // Le format du contenu : txt, xml,
  // binary...
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected int fHistoMode = 0;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected String fCdModuleSave = null, fCdModuleIdentif = null, fCdModulePres = null, fCdModuleRename = null, fCdModuleCreate = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected List fModules = null;
  /**
   * Becomes true once every module has run wCheckCompilProblems in hGetCompilStatus, so the checks
   * run once per compilation; xReset sets it back to false.
   */
  protected boolean fModulesCheckComplete = false;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected IHModuleSave fModuleSave = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected IHModuleIdentif fModuleIdentif = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected IHModulePres fModulePres = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected IHModuleRename fModuleRename = null;
  /**
   * Lazy par {@link #xGetParents()}
   */
  protected List fParents = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected String fItemTypeSignature = null;
  /**
   * Lazy par {@link #xLoadItemType()}
   */
  protected List fCompilProblems = null;
  /**
   * Ids this type subscribed to in the workspace; xReset unsubscribes each one and empties the
   * list.
   */
  protected HIntArrayList fItemUsed = new HIntArrayList();

  /**
   * Repository-backed construction leaves fWsp null, so the type is read-only and parent types are
   * resolved by the version stored in the reference attribute.
   */
  public HItemType(IHRepository pRepos, IHItem pItem) {
    fItem = pItem;
    fRepos = pRepos;
    // Compiles immediately only when the static flag is set; otherwise the first getter that finds
    // fModules null compiles.
    if (sCompilInSynch) xLoadItemType();
  }

  public HItemType(IHWorkspace pWsp, IHItem pItem) {
    fItem = pItem;
    fWsp = pWsp;
    // The repository is taken from the workspace so content reads and transactions go through the
    // same store.
    fRepos = pWsp.hGetRepository();
    if (sCompilInSynch) xLoadItemType();
  }

  /**
   * Cette méthode autorise la vérification d'une dérivation plus éloignée
   * qu'un parent dans une hiérarchie de dérivation.
   * 
   * @param pSpace espace de l'item dont que l'on veut vérifier la dérivation.
   * @param pCode code de l'item dont que l'on veut vérifier la dérivation.
   * @return Retourne Vrai si le modèle est dérivé d'un autre modèle via ses
   *         attributs système de parentés:Ref,remplis de l'item caractérisé
   *         par les paramètres pSpace et pCode.
   */
  public final boolean hIsDerivedFrom(String pSpace, String pCode) throws Exception {
    // A null space or code never matches anything.
    if (pSpace == null || pCode == null) return false;
    // The ancestry list starts with this item itself, so asking about its own space and code
    // returns true.
    List vList = xGetParents();
    for (int i = 0; i < vList.size(); i++) {
      HQCode vParent = (HQCode) vList.get(i);
      // A linear scan over the flattened ancestry; it checks the code first, then the space.
      if (vParent.hGetCode().equals(pCode) && vParent.hGetSpace().equals(pSpace)) return true;
    }
    return false;
  }

  /**
   * Builds the flattened ancestry once per reset and caches it in fParents; the lock is on this
   * instance while parent instances are locked separately during recursion.
   */
  protected final synchronized List xGetParents() throws Exception {
    if (fParents == null) {
      fParents = new ArrayList(2);
      // Puts this item's own qualified code first, so a parent that appends this list passes on
      // the child's code too.
      fParents.add(new HQCode(fItem.hGetSpace(), fItem.hGetCode()));
      Iterator vIt = fItem.hGetAttrs();
      while (vIt.hasNext()) {
        IHAttr vAttr = (IHAttr) vIt.next();
        // Only references named parent in the system space count as derivation links; other
        // attributes are ignored.
        if (vAttr.hGetTypeAttr() == "Ref" && vAttr.hGetSpace().equals("system") && vAttr.hGetName().equals("parent")) {
          HItemType vItTyp = null;
          // A workspace resolves the parent through its own lookup, while a repository resolves
          // the exact version the attribute references.
          if (this.fWsp != null)
            vItTyp = (HItemType) fWsp.hGetItemType(vAttr.hGetSpaceItemRel(), vAttr.hGetCodeItemRel());
          else
            vItTyp = (HItemType) fRepos.hGetItemType(vAttr.hGetSpaceItemRel(), vAttr.hGetCodeItemRel(), vAttr.hGetVersionItemRef());
          // A resolved parent adds its whole ancestry, itself included. For a chain A to B to C
          // this gives [A, B, C]. An unresolved parent adds only its own code, and duplicates are
          // kept.
          if (vItTyp != null)
            fParents.addAll(vItTyp.xGetParents());
          else
            fParents.add(new HQCode(vAttr.hGetSpaceItemRel(), vAttr.hGetCodeItemRel()));
        }
      }
    }
    return fParents;
  }

  /**
   * A binary search that relies on fModules being sorted ascending by hGetCodeModule, an order
   * that wSetModule keeps.
   */
  public final synchronized IHModule hGetModule(String pCodeModule) throws Exception {
    if (pCodeModule == null) return null;
    if (fModules == null) xLoadItemType();
    // Recherche dichotomique...
    int vMin = 0, vMax = fModules.size() - 1;
    while (vMin <= vMax) {
      // Midpoint by shift; with five modules the first probe is index 2, then 0..1 or 3..4.
      int vMid = (vMin + vMax) >> 1;
      IHModule vMidVal = (IHModule) fModules.get(vMid);
      int vCompare = vMidVal.hGetCodeModule().compareTo(pCodeModule);
      if (vCompare < 0) {
        vMin = vMid + 1;
      } else if (vCompare > 0) {
        vMax = vMid - 1;
      } else
        return vMidVal;
    }
    // Reached when the code is absent, including for an empty list where vMax starts at -1.
    return null;
  }

  /**
   * Returns the first module in code order whose class is the given class or a subtype of it, so
   * an interface such as IHModuleRename can be passed.
   */
  public final synchronized IHModule hGetModuleByClass(Class pClasseModule) throws Exception {
    if (fModules == null) xLoadItemType();
    for (int i = 0; i < fModules.size(); i++) {
      IHModule vModule = (IHModule) fModules.get(i);
      if (pClasseModule.isAssignableFrom(vModule.getClass())) return vModule;
    }
    return null;
  }

  /**
   * Appends every matching module in code order and does not clear the list passed in.
   */
  public final synchronized void hListModulesByClass(List pListToAppend, Class pClasseModule) throws Exception {
    if (fModules == null) xLoadItemType();
    for (int i = 0; i < fModules.size(); i++) {
      IHModule vModule = (IHModule) fModules.get(i);
      if (pClasseModule.isAssignableFrom(vModule.getClass())) pListToAppend.add(vModule);
    }
  }

  public final synchronized IHModuleIdentif hGetModuleIdentif() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleIdentif;
  }

  public final synchronized IHModuleSave hGetModuleSave() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleSave;
  }

  public final synchronized IHModuleRename hGetModuleRename() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModuleRename;
  }

  public final synchronized IHModulePres hGetModulePres() throws Exception {
    if (fModules == null) xLoadItemType();
    return fModulePres;
  }

  public final synchronized IHModuleCreate hGetModuleCreate() throws Exception {
    if (fModules == null) xLoadItemType();
    // The create module is not cached: a declared code wins, and if it names a missing module or
    // one of another type the result is null, with no fallback to the class search.
    if (fCdModuleCreate != null) {
      IHModule vModule = hGetModule(fCdModuleCreate);
      return vModule != null && vModule instanceof IHModuleCreate ? (IHModuleCreate) vModule : null;
    }
    // With no declared code, the first module implementing IHModuleCreate is used.
    return (IHModuleCreate) hGetModuleByClass(IHModuleCreate.class);
  }

  /**
   * Retourne le format du contenu, représenté par une chaine de caractères.
   */
  public final String hGetContentFormat() throws Exception {
    // Not synchronized and not cleared by xReset: read once from the system format attribute, with
    // binary used when that attribute is missing.
    if (fContentFormat == null) {
      IHAttr vAttr = fItem.hGetAttr("system", "format");
      fContentFormat = vAttr != null ? vAttr.hGetStringValue() : "binary";
    }
    return fContentFormat;
  }

  public final synchronized int hGetHistoMode() throws Exception {
    if (fModules == null) xLoadItemType();
    return fHistoMode;
  }

  /**
   * Chaine de signature de l'item, tiré du modele.
   */
  public final synchronized String hGetItemTypeSignature() throws Exception {
    if (fModules == null) xLoadItemType();
    return fItemTypeSignature;
  }

  /**
   * Indique si l'ItemType est instancié depuis un repository ou depuis un
   * workspace. S'il est instancié depuis un workspace ({@link #hIsWritable()}
   * retourne alors true), il sera alors mis à jour à chaque modification du
   * modèle dans le workspace. Sinon il est figé.
   */
  public final boolean hIsWritable() {
    // The workspace reference alone decides writability; only workspace-backed types track used
    // items and so get reset when those items change.
    return fWsp != null;
  }

  public final IHRepository hGetRepository() {
    return fRepos;
  }

  public final IHWorkspace hGetWorkspace() {
    return fWsp;
  }

  /**
   * Retourne les problèmes rencontrés à la compilation du modèle.
   */
  public final synchronized Iterator hGetCompilProblems() {
    if (fModules == null) xLoadItemType();
    // Yields an empty iterator when no problem was recorded; otherwise it iterates the internal
    // list itself.
    return fCompilProblems == null ? HCollections.hEmptyIterator() : fCompilProblems.iterator();
  }

  /**
   * Retourne 1 sans problème, 2 avec des avertissements seulement, 3 si une
   * erreur a été rencontrée.
   */
  public final synchronized int hGetCompilStatus() {
    if (fModules == null) xLoadItemType();
    // Lets each module add its own problems through the checks before the status is worked out.
    if (!fModulesCheckComplete) {
      for (int i = 0; i < fModules.size(); i++) {
        IHModule vModule = (IHModule) fModules.get(i);
        vModule.wCheckCompilProblems();
      }
      fModulesCheckComplete = true;
    }
    // No problem gives 1; a single Error anywhere gives 3, for example [Warning, Error] returns 3;
    // only warnings gives 2.
    if (fCompilProblems == null || fCompilProblems.size() == 0) return 1;
    for (int i = 0; i < fCompilProblems.size(); i++) {
      IHProblem vElem = (IHProblem) fCompilProblems.get(i);
      if (vElem.hGetType() == "Error") return 3;
    }
    return 2;
  }

  /**
   * Réinitialise puis recompile le modèle.
   */
  public final synchronized void hCompilAgain() {
    // Recompiles at once whatever sCompilInSynch is set to.
    this.xReset();
    this.xLoadItemType();
  }

  /**
   * Insère ou remplace un module, la liste restant triée par code de module.
   */
  public void wSetModule(String pCodeModule, IHModule pModule) {
    // Expects fModules to be non-null, which holds during compilation because xLoadItemType
    // allocates it first. Inserting b into [a, c]: the probe at 0 sees a, so vMin becomes 1; the
    // probe at 1 sees c, so vMax becomes 0; b goes in at index 1.
    int vMin = 0, vMax = fModules.size() - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      String vCode = ((IHModule) fModules.get(vMid)).hGetCodeModule();
      int vCompare = vCode.compareTo(pCodeModule);
      if (vCompare < 0) {
        vMin = vMid + 1;
      } else if (vCompare > 0) {
        vMax = vMid - 1;
      } else {
        // An existing code is replaced, so each code appears at most once and the binary search
        // stays valid.
        fModules.set(vMid, pModule);
        return;
      }
    }
    fModules.add(vMin, pModule);
  }

  public void wSetHistoMode(int pMode) {
    this.fHistoMode = pMode;
  }

  public void wAddCompilProblem(IHProblem pProblem) {
    // The list is created on the first problem, so null means no problem has been recorded.
    if (fCompilProblems == null) fCompilProblems = new ArrayList();
    fCompilProblems.add(pProblem);
  }

  /**
   * Appelé depuis les modules, pour indiquer qu'ils ont à voir des méta-infos
   * d'un autre item (généralement relié). Si cet item est update, alors cet
   * item-source devra à son tour se mettre à jour.
   */
  public void wAddUsedItem(int pIdItem) {
    // Tracks only for workspace-backed types, and subscribes to each id at most once thanks to the
    // contains check.
    if (fWsp != null) if (!fItemUsed.containsInt(pIdItem)) {
      fItemUsed.addInt(pIdItem);
      fWsp.hSubscribeItemUpdates(pIdItem, this);
    }
  }

  public void wRemove() {
    // Drops compiled state without recompiling; unlike wReset it ignores sCompilInSynch.
    xReset();
  }

  public void wReset() {
    xReset();
    // Recompiles right away only in synchronous mode; otherwise the next getter does it.
    if (sCompilInSynch) xLoadItemType();
  }

  public void hItemUpdated(HItemUpdatesEvent pEvent) {
    // Any update to a used item just drops the compiled state; the next synchronized getter
    // recompiles lazily.
    xReset();
  }

  /**
   * Libère les modules, vide l'état compilé et se désabonne des items utilisés.
   */
  protected synchronized void xReset() {
    // Each module is released through wRemove before the list is dropped.
    if (fModules != null) for (int i = 0; i < fModules.size(); i++) {
      IHModule vModule = (IHModule) fModules.get(i);
      vModule.wRemove();
    }
    // A null fModules is the signal every getter checks to trigger recompilation.
    fModules = null;
    fModuleSave = null;
    fModuleIdentif = null;
    fModulePres = null;
    fModuleRename = null;
    fCompilProblems = null;
    // Ancestry is also cleared so that changes to parent attributes show up on the next
    // xGetParents.
    fParents = null;
    fModulesCheckComplete = false;
    fCdModuleSave = fCdModuleIdentif = fCdModulePres = fCdModuleRename = fCdModuleCreate = null;
    // fItemUsed gets entries only while fWsp is set, so each id recorded here was subscribed on
    // that workspace.
    for (int i = 0; i < fItemUsed.size(); i++) {
      int vId = fItemUsed.getInt(i);
      fWsp.hUnsubscribeItemUpdates(vId, this);
    }
    fItemUsed.clear();
  }

  //
  //
  // Les méthodes de l'Itemtype viennent du storeItem
  //
  //
  public final String hGetCode() {
    // The following accessors forward to the wrapped item with no caching of their own.
    return fItem.hGetCode();
  }

  public final String hGetSpace() {
    return fItem.hGetSpace();
  }

  public final int hGetId() {
    return fItem.hGetId();
  }

  public final int hGetIdSs() {
    return fItem.hGetIdSs();
  }

  public final String hGetVersion() {
    return fItem.hGetVersion();
  }

  public final String hGetVersionComment() {
    return fItem.hGetVersionComment();
  }

  public final IHItemType hGetItemType() {
    return fItem.hGetItemType();
  }

  public final List hGetItemTypeParents() throws Exception {
    // Returns the cached ancestry list itself, the same object hIsDerivedFrom reads.
    return xGetParents();
  }

  public final String hGetTitle() {
    return fItem.hGetTitle();
  }

  public final String hGetSignature() {
    return fItem.hGetSignature();
  }

  public final int hGetStatus() {
    return fItem.hGetStatus();
  }

  public final String hGetUser() {
    return fItem.hGetUser();
  }

  public final Date hGetModifDt() throws Exception {
    return fItem.hGetModifDt();
  }

  public final IHAttr hGetAttr(String pSpace, String pName) throws Exception {
    return fItem.hGetAttr(pSpace, pName);
  }

  public final int hCountAttrs() throws Exception {
    return fItem.hCountAttrs();
  }

  public final Iterator hGetAttrs() throws Exception {
    return fItem.hGetAttrs();
  }

  public final Iterator hGetAllProblems() throws Exception {
    return fItem.hGetAllProblems();
  }

  public final IHProblem hGetContentProblemByCode(String pCode) {
    return fItem.hGetContentProblemByCode(pCode);
  }

  public final Iterator hGetContentProblems() throws Exception {
    return fItem.hGetContentProblems();
  }

  public final Iterator hGetGlobalProblems() throws Exception {
    return fItem.hGetGlobalProblems();
  }

  public final void hSetItemType(IHItemType pItemType) throws Exception {
    fItem.hSetItemType(pItemType);
  }

  public final void hSetUser(String pUser) throws Exception {
    fItem.hSetUser(pUser);
  }

  public final IHAttr hAddAttr(String pType, String pSpace, String pName) throws Exception {
    return fItem.hAddAttr(pType, pSpace, pName);
  }

  public final int hRemoveAttr(String pSpace, String pName) throws Exception {
    return fItem.hRemoveAttr(pSpace, pName);
  }

  public final IHProblem hAddContentError(String pCode, String pMessage, String pContent) {
    return fItem.hAddContentError(pCode, pMessage, pContent);
  }

  public final IHProblem hAddContentWarning(String pCode, String pMessage, String pContent) {
    return fItem.hAddContentWarning(pCode, pMessage, pContent);
  }

  public final void hRemoveContentProblems() throws Exception {
    fItem.hRemoveContentProblems();
  }

  public final void hWriteItem(Writer pWriter) throws Exception {
    fItem.hWriteItem(pWriter);
  }

  public final ContentHandler hCreateSaxContentHandler() {
    return fItem.hCreateSaxContentHandler();
  }

  // ************************************************************************************
  // Compilation (récupération des informations du modèle).
  // ************************************************************************************
  /**
   * Parse le contenu de l'item en appelant {@link #xLoadItemTypeParse(HItemType, IHTransaction)}. En fin de parsing, il met à jour les
   * modules spécifiques
   */
  protected void xLoadItemType() {
    // Allocated before parsing so that wSetModule has a list to insert into, and so getters called
    // during the parse see a non-null list and do not start compiling again. After a failure the
    // empty list stays, and there is no retry until a reset.
    fModules = new ArrayList(12);
    // Defaults are resolved only after a successful parse; a failed parse leaves just the recorded
    // problem.
    if (xLoadItemTypeParse(this, null)) xLoadItemTypeEnd();
  }

  /**
   * Met à jour le modèle en parsant le stockage.<br>
   * <br>
   * En cas d'exception, ajoute une erreur au modèle.
   * 
   * @param pItemTypeToLoad à vide (donc sans modules)
   */
  protected boolean xLoadItemTypeParse(HItemType pItemTypeToLoad, IHTransaction pTrans) {
    // Only items with status 1 or 2 are parsed; any other status records an Error problem and
    // returns false.
    if (fItem.hGetStatus() != 1 && fItem.hGetStatus() != 2) {
      pItemTypeToLoad.wAddCompilProblem(new HProblem("Error", "system.itemInvalide", "La feuille de stockage '" + HQCode.hGetQCode(this.hGetSpace(), this.hGetCode()) + "' n'est pas dans un état valide.", null));
    } else {
      InputStream vStream = null;
      try {
        XMLReader vXmlReader = xGetXmlReader();
        IHRepository vRepos = fWsp != null ? fWsp.hGetRepository() : fRepos;
        // A transaction passed in by the caller is reused; otherwise one is opened on the
        // workspace or on the repository.
        IHTransaction vTrans = pTrans != null ? pTrans : fWsp != null ? fWsp.hTransactionOpen() : vRepos.hTransactionOpen();
        try {
          // Content is read by item id in the format from hGetContentFormat.
          vStream = vRepos.hGetContentAccess().hReadStream(fItem.hGetId(), this.hGetContentFormat(), null, null, vTrans);
          // The handler is given pItemTypeToLoad, the type to fill, which may be a different
          // instance from this one.
          vXmlReader.setContentHandler(xCreateItemTypeSaxHanlder(vXmlReader, pItemTypeToLoad, vTrans));
          vXmlReader.parse(new InputSource(vStream));
          return true;
        } finally {
          // Only a transaction opened here is ended: a commit on a workspace, a close on a
          // repository; a caller's transaction is left open.
          if (pTrans == null) {
            if (fWsp != null)
              fWsp.hTransactionCommit(vTrans);
            else
              vRepos.hTransactionClose(vTrans);
          }
          // The parser goes back to the pool even when parsing throws.
          xFreeXmlReader(vXmlReader);
        }
      } catch (Exception e) {
        // Any exception during reading or parsing becomes an Error problem carrying the logged
        // message, and the method returns false.
        pItemTypeToLoad.wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
      } finally {
        // The stream is closed last; errors on close are ignored.
        if (vStream != null) try {
          vStream.close();
        } catch (Exception ee) {}
      }
    }
    return false;
  }

  /**
   * Met à jour fModuleIdentif, fModuleSave, fModulePres et fModuleRename à la fin du parsing.
   */
  protected void xLoadItemTypeEnd() {
    try {
      // hGetModule returns null for a null code, so with no declared identification module
      // fModuleIdentif stays null and no warning is added.
      IHModule vModule = hGetModule(fCdModuleIdentif);
      if (vModule != null) if (vModule instanceof IHModuleIdentif)
        fModuleIdentif = (IHModuleIdentif) vModule;
      else
        wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleIdentifUndefined", "Le module de code '" + fCdModuleIdentif + "' défini comme module d'identification par défaut n'est pas de type 'identification'.", null));
      // A declared save module that is missing gives a warning only for workspace-backed types;
      // with no declared code at all, a default HModuleSave with an empty code is created.
      if (this.fCdModuleSave != null) {
        vModule = hGetModule(fCdModuleSave);
        if (vModule != null)
          if (vModule instanceof IHModuleSave)
            fModuleSave = (IHModuleSave) vModule;
          else
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleEnregError", "Le module de code '" + fCdModuleSave + "' défini comme module d'enregistrement par défaut n'est pas de type 'enregistrement'.", null));
        else if (fWsp != null) wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleEnregUndefined", "Le module de code '" + fCdModuleSave + "' défini comme module d'enregistrement par défaut n'existe pas.", null));
      } else
        this.fModuleSave = new HModuleSave(this, "");
      // With no declared code, rename, and presentation below, fall back to the first module of
      // the matching class, which may be null.
      if (this.fCdModuleRename != null) {
        vModule = hGetModule(fCdModuleRename);
        if (vModule != null)
          if (vModule instanceof IHModuleRename)
            fModuleRename = (IHModuleRename) vModule;
          else
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleRenameUndefined", "Le module de code '" + fCdModuleRename + "' défini comme module de renommage par défaut n'est pas de type 'Renommage'.", null));
      } else
        fModuleRename = (IHModuleRename) this.hGetModuleByClass(IHModuleRename.class);
      if (this.fCdModulePres != null) {
        vModule = hGetModule(fCdModulePres);
        if (vModule != null)
          if (vModule instanceof IHModulePres)
            fModulePres = (IHModulePres) vModule;
          else
            wAddCompilProblem(new HProblem("Warning", "system.compilItem.modulePresUndefined", "Le module de code '" + fCdModulePres + "' défini comme module de présentation par défaut n'est pas de type 'Présentation'.", null));
      } else
        fModulePres = (IHModulePres) this.hGetModuleByClass(IHModulePres.class);
      // The create module is only checked here and never stored. A missing module also fails the
      // instanceof test and so gives the same warning.
      if (this.fCdModuleCreate != null) {
        vModule = hGetModule(fCdModuleCreate);
        if (!(vModule instanceof IHModuleCreate)) wAddCompilProblem(new HProblem("Warning", "system.compilItem.moduleCreateUndefined", "Le module de code '" + fCdModuleCreate + "' défini comme module de création par défaut n'est pas de type 'Création'.", null));
      }
      // Linking runs only once the defaults are set, so each module can resolve the others.
      for (int i = 0; i < fModules.size(); i++) {
        vModule = (IHModule) fModules.get(i);
        vModule.wLinkModules();
      }
    } catch (Exception e) {
      // An exception in this phase becomes an Error problem, and modules already in fModules are
      // kept.
      wAddCompilProblem(new HProblem("Error", "system.echecCompilation", "Echec à la compilation de la feuille de stockage.", HLogMgr.hGetMessage(e).hGetString()));
    }
  }

  /**
   * Protected and non-final, so a subclass can supply another handler for the same parse.
   */
  protected ContentHandler xCreateItemTypeSaxHanlder(XMLReader pXmlReader, HItemType pItemTypeToLoad, IHTransaction pTrans) {
    return new XItemTypeSaxHandler(pXmlReader, pItemTypeToLoad, pTrans);
  }

  public String toString() {
    return "<itemType>" + fItem + "</itemType>";
  }

  protected static final XMLReader xGetXmlReader() throws Exception {
    // Takes the last pooled parser, or builds a new Xerces parser with external DTD loading turned
    // off so a DTD the content refers to is not fetched.
    synchronized (sPoolSaxParsers) {
      int vSize = sPoolSaxParsers.size();
      if (vSize > 0)
        return (SAXParser) sPoolSaxParsers.remove(vSize - 1);
      else {
        SAXParser vResult = new SAXParser();
        vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return vResult;
      }
    }
  }

  protected static final void xFreeXmlReader(XMLReader pReader) {
    // Null is ignored; a parser is reset before it is pooled so no handler or parse state carries
    // over to the next borrower.
    if (pReader != null) {
      synchronized (sPoolSaxParsers) {
        ((SAXParser) pReader).reset();
        sPoolSaxParsers.add(pReader);
      }
    }
  }
}
