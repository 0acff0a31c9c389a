package com.velvevo.m.bdp.service.repos.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.co.service.HServiceLoader;
import com.velvevo.s.updt.impl.UpdtMgr;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.fw.initapp.SystemPropsParser;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.impl.PackMgrLoader;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Loader du service de référentiel des ateliers dans le système de fichiers :
 * <pre>
 * &lt;service code="repos" type="com.velvevo.m.bdp.service.repos.fs2.HServiceLoaderReposFs2"
 *          dataFolder="{velvevo.data}/wsps" systemFolder="repos/system"/&gt;
 * </pre>
 * <ul>
 * <li>dataFolder : dossier des ateliers (liste wsplist.xml, un dossier par atelier) ; le dossier
 * ".repos" y porte les données internes du référentiel (caches de transformation, données privées),
 * le dossier ".res" les ressources installées (types d'ateliers) sauf si resFolder est donné ;</li>
 * <li>systemFolder : dossier de la feuille de stockage des feuilles de stockage (root.ss.xml) et des
 * types d'items communs, monté en "/~system" dans chaque atelier ;</li>
 * <li>updtFolder : dossier du gestionnaire de mises à jour (UpdtMgr : versions installées des
 * ressources, service adminwsp2 InstallRes) ; sans lui, le dépôt n'en a pas ;</li>
 * <li>wspList (false) : "true" initialise le dépôt sur sa liste d'ateliers (wsplist.xml du dossier
 * ".repos", wInitFs2) plutôt que sur le fournisseur FsWspProvider ; ses ateliers sont ceux du service
 * adminwsp2 (génération la plus ancienne) ;</li>
 * <li>sharedWspType (true), loadAllItems (false), checkUpdateItems (true), serverMode (false).</li>
 * </ul>
 * Un élément fils &lt;packMgr rootFolder="..."/&gt; donne au dépôt son gestionnaire de packs (service
 * adminpack) ; sans lui, le dépôt n'en a pas.
 * Les chemins relatifs partent du dossier du document de l'univers ; les propriétés système y sont
 * remplacées ({velvevo.data}).
 */
public class HServiceLoaderReposFs2 extends HServiceLoader {

  public static final String ATT_DATAFOLDER = "dataFolder";
  public static final String ATT_SYSTEMFOLDER = "systemFolder";
  public static final String ATT_RESFOLDER = "resFolder";
  public static final String ATT_SHAREDWSPTYPE = "sharedWspType";
  public static final String ATT_LOADALLITEMS = "loadAllItems";
  public static final String ATT_CHECKUPDATEITEMS = "checkUpdateItems";
  public static final String ATT_SERVERMODE = "serverMode";
  public static final String ATT_UPDTFOLDER = "updtFolder";
  public static final String ATT_WSPLIST = "wspList";

  /** Elément fils : le gestionnaire de packs du dépôt (voir PackMgrLoader : rootFolder, systemPackDescPath, packdesc). */
  public static final String TAG_PACKMGR = "packMgr";

  /**
   * Names of the internal and resource subfolders of dataFolder. They are static and shared by
   * every loader.
   */
  public static String sNameFolderIntern = ".repos";
  public static String sNameFolderRes = ".res";

  /** Dépôt en cours de chargement et code de son service, créé à la fin de l'élément racine. */
  protected HRepositoryFs2 fRepos = null;
  protected String fCodeService = null;
  protected FsWspProvider fProvider = null;
  protected ResMgr fResMgr = null;
  protected File fDataFolder = null;
  protected File fSystemFolder = null;
  protected boolean fLoadAllItems = false;
  protected boolean fCheckUpdateItems = true;
  protected boolean fSharedWspType = true;
  protected boolean fWspList = false;

  /** Chargeur du gestionnaire de packs (élément packMgr), null sans gestionnaire de packs. */
  protected PackMgrLoader fPackMgrLoader = null;

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (!isRootElt()) {
      // packMgr is taken only when the root created a repository. Otherwise it goes to the base
      // loader.
      if (TAG_PACKMGR.equals(pLocalName) && fRepos != null) {
        fPackMgrLoader = new PackMgrLoader();
        // The PackMgrLoader handles this element's SAX events. Its result is read at the end of
        // the root element.
        fPackMgrLoader.initSaxHandlerForElement(fXMLReader, pUri, pLocalName, pQName, pAttributes);
        return true;
      }
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    // Reset at each root, so a previous document's repository or pack manager is never reused.
    fRepos = null;
    fPackMgrLoader = null;
    String vCodeService = pAttributes.getValue(TAG_ROOT_ATT_CODE);
    if (vCodeService == null) {
      LogMgr.publishException("Le tag '%s' du document source [%s] n'a pas d'attribut '%s'.", pLocalName, fCurrentDocSource, TAG_ROOT_ATT_CODE);
      // A root without a code is published and consumed. fRepos stays null, so no service is
      // created at its end.
      return true;
    }
    try {
      // dataFolder and systemFolder are required. xGetFolder throws without them, the catch below
      // runs, and fRepos stays null.
      fDataFolder = xGetFolder(pAttributes, ATT_DATAFOLDER, null);
      fSystemFolder = xGetFolder(pAttributes, ATT_SYSTEMFOLDER, null);
      // resFolder defaults to ".res" under dataFolder. It must be read after dataFolder, which the
      // default depends on.
      File vResFolder = xGetFolder(pAttributes, ATT_RESFOLDER, new File(fDataFolder, sNameFolderRes));
      fProvider = new FsWspProvider(fDataFolder);
      fResMgr = new ResMgr();
      fResMgr.initMgr(vResFolder);
      fLoadAllItems = xGetBoolean(pAttributes, ATT_LOADALLITEMS, false);
      fCheckUpdateItems = xGetBoolean(pAttributes, ATT_CHECKUPDATEITEMS, true);
      fSharedWspType = xGetBoolean(pAttributes, ATT_SHAREDWSPTYPE, true);
      fWspList = xGetBoolean(pAttributes, ATT_WSPLIST, false);
      fRepos = new HRepositoryFs2(fUnivers);
      fRepos.wSetServerMode(xGetBoolean(pAttributes, ATT_SERVERMODE, false));
      // An empty updtFolder passes this test and then throws in xGetFolder. The whole service then
      // fails to load.
      if (pAttributes.getValue(ATT_UPDTFOLDER) != null) {
        UpdtMgr vUpdtMgr = new UpdtMgr();
        vUpdtMgr.initMgr(xGetFolder(pAttributes, ATT_UPDTFOLDER, null));
        fRepos.wSetUpdtMgr(vUpdtMgr);
      }
      // Set last, once every step above has succeeded.
      fCodeService = vCodeService;
    } catch (Exception e) {
      // Any failure leaves fRepos null, so xEndElement creates nothing.
      fRepos = null;
      LogMgr.publishException(e, "Le chargement du service '%s' a échoué lors de la lecture de la source '%s'.", vCodeService, fCurrentDocSource);
    }
    return true;
  }

  /**
   * A la fin de l'élément racine, le dépôt est initialisé, avec le gestionnaire de packs de
   * l'élément packMgr s'il y en a un (ses packs installent leurs ressources dans le ResMgr du dépôt),
   * puis son service est créé ; un échec est publié et le service n'est pas créé.
   */
  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
    super.xEndElement(pUri, pLocalName, pQName);
    // Only the end of the root builds the repository. Nested ends, and a root whose start failed,
    // stop here.
    if (!isRootElt() || fRepos == null) return;
    try {
      IPackMgr vPackMgr = fPackMgrLoader != null ? fPackMgrLoader.getLoadedObject() : null;
      if (vPackMgr != null) {
        // The ResMgr must be given before initPackMgr so that the packs install into it.
        vPackMgr.setUpdtResMgr(fResMgr);
        vPackMgr.initPackMgr();
      }
      // In wspList mode, fProvider, fResMgr and the pack manager are not passed. The repository
      // starts from the ".repos" folder and its own UpdtMgr.
      if (fWspList) fRepos.wInitFs2(new File(fDataFolder, sNameFolderIntern).getPath(), fRepos.wGetUpdtMgr(), fSystemFolder.getPath(), fDataFolder.getPath(), null, fLoadAllItems, fCheckUpdateItems, fSharedWspType);
      else fRepos.wInitRepository(fProvider, fResMgr, vPackMgr, new File(fDataFolder, sNameFolderIntern), fSystemFolder, fLoadAllItems, fCheckUpdateItems, fSharedWspType);
      fCurrentService = new WServiceReposFs2(fRepos);
      fCurrentService.wInit(fUnivers, fCodeService);
    } catch (Exception e) {
      LogMgr.publishException(e, "Le chargement du service '%s' a échoué lors de la lecture de la source '%s'.", fCodeService, fCurrentDocSource);
    } finally {
      fRepos = null;
      fPackMgrLoader = null;
    }
  }

  /**
   * Le dossier de l'attribut (propriétés système remplacées, relatif au dossier du document),
   * pDefault s'il est absent ; un attribut obligatoire (pDefault null) absent est une erreur.
   */
  protected File xGetFolder(Attributes pAttributes, String pAtt, File pDefault) throws Exception {
    // Example: "repos/system", with the universe document at /conf/univers.xml, gives
    // /conf/repos/system. If the document has no file path, the path stays relative to the working
    // directory.
    String vPath = pAttributes.getValue(pAtt);
    // An empty value counts as absent.
    if (vPath == null || vPath.length() == 0) {
      if (pDefault == null) throw LogMgr.newException("Attribut '%s' manquant.", pAtt);
      return pDefault;
    }
    File vFile = new File(SystemPropsParser.replaceProps(vPath));
    if (!vFile.isAbsolute() && fCurrentDocSource != null) {
      String vDocPath = SrcFeatureAlternateUrl.getFilePath(fCurrentDocSource);
      if (vDocPath != null) vFile = new File(new File(vDocPath).getParentFile(), vFile.getPath());
    }
    return vFile;
  }

  protected boolean xGetBoolean(Attributes pAttributes, String pAtt, boolean pDefault) {
    String vVal = pAttributes.getValue(pAtt);
    // An empty value counts as absent. Any value other than "true" (case ignored) is false.
    return vVal == null || vVal.length() == 0 ? pDefault : Boolean.parseBoolean(vVal);
  }
}
