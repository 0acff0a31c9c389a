package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IHComposantTypeLoader;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.univers.IWInstancesMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;

import org.w3c.dom.Element;

/**
 * Gestionnaire de contenu sur fichiers : chaque prescription a son dossier dans l'espace source,
 * sous fUriListePrescriptions (declaration.xml, co/ ses contenus, fc/ ses feuilles de
 * comportement, re/ ses ressources), ses compilations dans l'espace des composants.
 * <br>Les prescriptions dont les feuilles de comportement sont dans le même dossier peuvent
 * partager leurs composants types (mutualisation).
 */
public class WContenuMgrFs implements IWContenuMgr {

  protected IWUnivers fUnivers = null;

  /** Uri, dans l'espace source, du dossier des prescriptions (terminée par '/'). */
  public String fUriListePrescriptions = "/";

  /** Dossier désigné par l'alias 'reun:' ; la racine de l'espace source s'il n'est pas fixé. */
  public ISrcNode fFolderSourceReUn = null;

  /** Prescriptions chargées, par code. */
  protected Map fPrescriptions = new HashMap();

  /** Jeux de composants types partagés, par uri du dossier des feuilles de comportement ; null sans mutualisation. */
  protected Map fSharedJeuxCompType = null;

  public void wInitBegin(IWUnivers pUnivers) throws Exception {
    fUnivers = pUnivers;
  }

  /**
   * Les prescriptions du dossier des prescriptions sont chargées ; les instances que déclarent
   * leurs fichiers de déclaration sont remises au gestionnaire d'instances sur fichiers.
   */
  public void wInitEnd(IWUnivers pUnivers) throws Exception {
    // Each child folder of the prescriptions folder is taken as a prescription code. A null list
    // means there is nothing to load.
    List<ISrcNode> vFolders = fUnivers.hGetEspaceSources().findNodeByUri(fUriListePrescriptions).listChildrenNodes(null);
    if (vFolders == null) return;
    IWInstancesMgr vInstancesMgr = fUnivers.hGetInstancesMgr();
    // Each folder is loaded on its own. A failure is logged and the other prescriptions still
    // load.
    for (ISrcNode vFolder : vFolders) {
      try {
        // A folder without a declaration file gives null and is skipped.
        WPrescription vPrescription = (WPrescription) hGetPrescription(vFolder.getSrcName());
        if (vPrescription == null || vPrescription.fDeclaration == null || vPrescription.fDeclaration.fInstancesDef == null) continue;
        // The declared instance definitions are handed over only to an XInstancesMgr. With any
        // other instances manager they are not registered.
        if (vInstancesMgr instanceof XInstancesMgr) {
          for (Object vDef : vPrescription.fDeclaration.fInstancesDef) ((XInstancesMgr) vInstancesMgr).wAddInstanceDef((IWInstanceDef) vDef);
        }
      } catch (Exception e) {
        HLogMgr.hPublishException(e, "Echec au chargement de la prescription '" + vFolder.getSrcName() + "'.");
      }
    }
  }

  public void hCheckUpdate(HUpdates pUpdates) throws Exception {
  }

  public synchronized void wRemoveUnivers() throws Exception {
    wUnloadUnivers();
  }

  public synchronized void wUnloadUnivers() throws Exception {
    fPrescriptions.clear();
    if (fSharedJeuxCompType != null) fSharedJeuxCompType.clear();
  }

  /**
   * Active ou non le partage des composants types entre les prescriptions qui ont le même dossier
   * de feuilles de comportement.
   */
  public synchronized void wSetSharingCompType(boolean pSharing) {
    // Each call drops every shared set already compiled, even when sharing stays on.
    fSharedJeuxCompType = pSharing ? new HashMap() : null;
  }

  /**
   * Jeu de composants types partagé pour ce dossier de feuilles de comportement, null s'il n'est
   * pas encore compilé ou sans mutualisation.
   */
  protected synchronized Map xGetSharedJeuCompType(ISrcNode pFolderFc) {
    // Shared sets are keyed by the source uri of the behaviour sheets folder.
    if (fSharedJeuxCompType == null || pFolderFc == null) return null;
    return (Map) fSharedJeuxCompType.get(pFolderFc.getSrcUri());
  }

  protected synchronized void xPutSharedJeuCompType(ISrcNode pFolderFc, Map pJeuCompType) {
    // A null set is never stored, so a null from xGetSharedJeuCompType always means "not compiled
    // yet".
    if (fSharedJeuxCompType != null && pFolderFc != null && pJeuCompType != null) fSharedJeuxCompType.put(pFolderFc.getSrcUri(), pJeuCompType);
  }

  /**
   * Mise à jour d'une prescription : ses compilations sont supprimées et sa déclaration relue ; ses
   * composants seront recompilés depuis les sources à la prochaine demande.
   */
  public void wMajPrescrForm(IWPrescription pPrescription) throws Exception {
    WPrescription vPrescription = (WPrescription) pPrescription;
    synchronized (this) {
      // The shared set is dropped before the reset. Every prescription that shares this sheets
      // folder then recompiles from the sources instead of reusing the old types. Only this map
      // update holds the manager lock; the reset runs outside it.
      if (fSharedJeuxCompType != null) fSharedJeuxCompType.remove(fUnivers.hGetEspaceSources().findNodeByUri(vPrescription.wGetUriSourceFC()).getSrcUri());
    }
    vPrescription.wResetPrescr();
  }

  /**
   * La prescription de ce code, chargée à la première demande depuis son dossier ; null si ce
   * dossier n'a pas de fichier de déclaration.
   */
  public synchronized IWPrescription hGetPrescription(String pCode) throws Exception {
    if (pCode == null) return null;
    WPrescription vPrescription = (WPrescription) fPrescriptions.get(pCode);
    if (vPrescription == null) {
      ISrcNode vDecl = fUnivers.hGetEspaceSources().findNodeByUri(fUriListePrescriptions.concat(pCode).concat("/declaration.xml"));
      // Any content status other than 1 gives null, and nothing is cached, so a later call checks
      // the file again.
      if (vDecl.getContentStatus() != 1) return null;
      vPrescription = new WPrescription(fUnivers, pCode);
      // wInit runs before the entry is cached. If it throws, nothing is kept and the next request
      // tries again.
      vPrescription.wInit();
      fPrescriptions.put(pCode, vPrescription);
    }
    return vPrescription;
  }

  public IWComposant hGetComposantPrincParCode(IWPrescription pPrescription, String pCode) throws Exception {
    if (pCode == null) return null;
    return ((WPrescription) pPrescription).xGetComposantPrinc(pCode);
  }

  public IWComposant hGetComposantParRef(IWPrescription pPrescription, String pRef) throws Exception {
    return ((WPrescription) pPrescription).xGetComposantParRef(pRef);
  }

  /**
   * Code d'un composant principal sans expression de code : le nom de sa source sans extension
   * ("/formations/p1/co/demo.xml" donne "demo").
   */
  /** Les composants de ce gestionnaire ne sont pas sérialisés. */
  public boolean hIsComposantsSerializable(IHComposantType pCompType) {
    return false;
  }

  public int hGetMaxSizeDonneeInMem(IWComposant pComposant) {
    return Integer.MAX_VALUE;
  }

  /**
   * Gives the last path segment without its extension: "/formations/p1/co/demo.xml" gives "demo".
   * A dot counts only after the last slash, so "/a.b/c" gives "c". With no slash, lastIndexOf
   * gives -1 and the whole name is used.
   */
  public String hGetIdSrcFromUri(String pUri, Object pContext) throws Exception {
    int vPosSlash = pUri.lastIndexOf('/');
    int vPosPoint = pUri.lastIndexOf('.');
    return (vPosPoint > vPosSlash) ? pUri.substring(vPosSlash + 1, vPosPoint) : pUri.substring(vPosSlash + 1);
  }

  public void hSetAliasPublic(Transformer pTransformer, Object pContext) throws Exception {
  }

  /**
   * Un composant principal garde le dossier de sa source (alias 'reco:') et publie sous le même
   * chemin dans /.cache ; il est ajouté à sa prescription.
   */
  public void hInitComposantPrinc(IWComposant pComposant, Element pElement, ISrcNode pSource, Object pContenuMgrInfo) throws Exception {
    String vUri = pSource.getSrcUri();
    int vPos = vUri.lastIndexOf('/');
    // This is the folder of the source: "/p1/co/x.xml" gives "/p1/co", which publishes under
    // "/.cache/p1/co/". A source directly under the root ("/x.xml") gives "".
    String vUriReCo = (vPos > 0) ? vUri.substring(0, vPos) : "";
    pComposant.wSetContenuMgrInfo(vUriReCo);
    // pContenuMgrInfo must be the WPrescription that owns the composant.
    pComposant.wSetUrlPublication("/.cache".concat(vUriReCo).concat("/"));
    ((WPrescription) pContenuMgrInfo).wAddComposant(pComposant);
  }

  public void hInitComposantPrincEnd(IWComposant pComposant, Element pElement, ISrcNode pSource, Object pContenuMgrInfo) throws Exception {
  }

  /** Un composant associé partage les informations et la publication de son père. */
  public void hInitComposantAssoc(IWComposant pComposant, Element pElement, ISrcNode pSource) throws Exception {
    IWComposant vPere = pComposant.hGetComposantPere();
    pComposant.wSetContenuMgrInfo(vPere.wGetContenuMgrInfo());
    pComposant.wSetUrlPublication(vPere.wGetUrlPublication());
  }

  public void hInitComposantAssocEnd(IWComposant pComposant, Element pElement, ISrcNode pSource) throws Exception {
  }

  public void hInitServiceUnivers(IWService pService) throws Exception {
    // The capacity adds 5 for "/se/" and the trailing '/': code "abc" gives "/se/abc/".
    pService.wSetUrlPublication(new StringBuffer(pService.hGetCode().length() + 5).append("/se/").append(pService.hGetCode()).append('/').toString());
  }

  /** Un service déclaré par une prescription publie dans le dossier se/ de la prescription. */
  public void hInitServicePrecsription(IWPrescription pPrescription, IWService pService) throws Exception {
    pService.wSetUrlPublication(((WPrescription) pPrescription).wGetUriPublicationSE().concat(pService.hGetCode()).concat("/"));
  }

  /**
   * Le composant type associé partage la publication et les informations de son père ; son urn
   * est celle du père suivie de '/' et de son code.
   */
  public IHComposantTypeLoader hNewCompTypeAssocLoader(IWClasseComposant pClasse, String pCode, IHComposantType pCompTypeParent) throws Exception {
    IHComposantTypeLoader vLoader = (IHComposantTypeLoader) pClasse.hGetLoaderClasse().newInstance();
    Class vClasse = pClasse.hGetCompTypeClasse();
    // The composant type class comes from the classe if it names one, otherwise from the loader.
    if (vClasse == null) vClasse = vLoader.xGetClassComposantType();
    HComposantType vCompType = (HComposantType) vClasse.newInstance();
    vCompType.wInit(fUnivers, pClasse, pCode);
    vCompType.wSetUrlPublication(pCompTypeParent.wGetUrlPublication());
    // Parent urn "p1/x" with code "y" gives "p1/x/y".
    vCompType.wSetUrn(pCompTypeParent.hGetUrn().concat("/").concat(pCode));
    vCompType.wSetContenuMgrInfo(pCompTypeParent.wGetContenuMgrInfo());
    pCompTypeParent.wAddCompTypeChild(vCompType);
    vLoader.hSetCompType(vCompType);
    return vLoader;
  }

  /**
   * Alias : 'reun:' le dossier fFolderSourceReUn, 'refo:' les ressources de la prescription,
   * 'refc:' le dossier du composant type dans les feuilles de comportement, 'reco:' le dossier de
   * la source du composant. Ex : "reco:img/a.png" pour un composant de "/p1/co/x.xml" donne
   * "/p1/co/img/a.png". Une url sans alias est rendue telle quelle.
   */
  public String hResolveUrl(String pUrl, Object pContext) throws Exception {
    // Every alias is "re" plus two letters and ':', which makes 5 characters. A url of 5
    // characters or fewer, such as a bare alias, is returned unchanged. This length test also
    // keeps charAt(5) below within range.
    if (pUrl == null || pUrl.length() <= 5 || pUrl.charAt(4) != ':' || !pUrl.startsWith("re")) return pUrl;
    XInfoCompType vInfoCompType = null;
    String vUriReCo = null;
    if (pContext instanceof IWAgent) {
      IWComposant vComp = ((IWAgent) pContext).hGetComposant();
      vUriReCo = (String) vComp.wGetContenuMgrInfo();
      vInfoCompType = (XInfoCompType) vComp.hGetComposantType().wGetContenuMgrInfo();
    } else if (pContext instanceof IWComposant) {
      vUriReCo = (String) ((IWComposant) pContext).wGetContenuMgrInfo();
      vInfoCompType = (XInfoCompType) ((IWComposant) pContext).hGetComposantType().wGetContenuMgrInfo();
    } else if (pContext instanceof IHComposantType) {
      vInfoCompType = (XInfoCompType) ((IHComposantType) pContext).wGetContenuMgrInfo();
    }
    String vAlias = pUrl.substring(0, 5);
    String vPrefix;
    if (vAlias.equals("reun:")) {
      // Without fFolderSourceReUn, "reun:a/b" gives "/a/b".
      vPrefix = (fFolderSourceReUn != null) ? fFolderSourceReUn.getSrcUri() : "";
    } else if (vAlias.equals("refo:")) {
      if (vInfoCompType == null) throw HLogMgr.hNewException("L'alias 'refo:' ne peut être utilisé dans le contexte : " + pContext);
      vPrefix = vInfoCompType.fUrlSourceReFo;
    } else if (vAlias.equals("refc:")) {
      if (vInfoCompType == null) throw HLogMgr.hNewException("L'alias 'refc:' ne peut être utilisé dans le contexte : " + pContext);
      vPrefix = vInfoCompType.fUrlSourceReFc;
    } else if (vAlias.equals("reco:")) {
      if (vUriReCo == null) throw HLogMgr.hNewException("L'alias 'reco:' ne peut être utilisé dans le contexte : " + pContext);
      vPrefix = vUriReCo;
    } else {
      // Other "re??:" prefixes are not aliases and pass through unchanged.
      return pUrl;
    }
    // The trailing slash is stripped so that exactly one '/' joins prefix and path. "/p1/co/" with
    // "reco:img" or "reco:/img" both give "/p1/co/img".
    if (vPrefix.endsWith("/")) vPrefix = vPrefix.substring(0, vPrefix.length() - 1);
    return (pUrl.charAt(5) == '/') ? vPrefix.concat(pUrl.substring(5)) : vPrefix.concat("/").concat(pUrl.substring(5));
  }
}
