package eu.velvevo.wsp.service.adminwsp;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeFull;
import eu.velvevo.wsp.repos.wsptype.WspType;
import eu.velvevo.wsp.repos.wsptype.WspTypeContentHandler;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Dialogue d'administration des wsp. Le paramètre (param) est le code du wsp visé.
 * <ul>
 * <li>List (par défaut), InfoWspProvider : rien à faire, le sender lit le dépôt ;</li>
 * <li>InfoWsp : le wsp et son handler ;</li>
 * <li>CreateWsp : crée le wsp (paramètres createParams : title, contentPath, genPath ; le corps de
 * la requête donne ses métadonnées) ;</li>
 * <li>CreateWspImport : crée le wsp et y écrit les sources de l'archive (zip) transmise ;</li>
 * <li>DeleteWsp : supprime le wsp (paramètres deleteParams : deleteContent, deleteGen) ;</li>
 * <li>UpdateWspProps : met à jour ses propriétés (paramètres updateParams : title) ;</li>
 * <li>IsMigrationNeeded, UpdateWspType, MigrateUpdateWspType : passage au type de wsp donné dans le
 * corps de la requête (par défaut, le type actuel ; normalisé, le type complet que les packs du
 * dépôt donnent pour sa référence et ses options) ;</li>
 * <li>ActivateModeLoadAllItems, DectivateModeLoadAllItems, StatusLoadedAllItems : chargement de
 * tous les items du wsp.</li>
 * </ul>
 * Une erreur est gardée (getMessageException()) et rendue par le sender. Le lecteur et l'émetteur
 * sont ceux déclarés pour le service sur le connecteur, à défaut ceux de la génération principale
 * (SvcAdminWspReader et SvcAdminWspSender de eu.velvevo.uimoz.services).
 */
public class SvcAdminWspDialog extends SvcDialogBase {

  public static final String CDACTION_LIST = "List";
  public static final String CDACTION_INFOWSP = "InfoWsp";
  public static final String CDACTION_CREATEWSP = "CreateWsp";
  public static final String CDACTION_CREATEWSPIMPORT = "CreateWspImport";
  public static final String CDACTION_DELETEWSP = "DeleteWsp";
  public static final String CDACTION_UPDATEWSPPROPS = "UpdateWspProps";
  public static final String CDACTION_ISMIGRATIONNEEDED = "IsMigrationNeeded";
  public static final String CDACTION_UPDATEWSPTYPE = "UpdateWspType";
  public static final String CDACTION_MIGRATEUPDATEWSPTYPE = "MigrateUpdateWspType";
  public static final String CDACTION_ACTIVATEMODELOADALLITEMS = "ActivateModeLoadAllItems";
  public static final String CDACTION_DECTIVATEMODELOADALLITEMS = "DectivateModeLoadAllItems";

  public static String sSvcAdminWspReader = "SvcAdminWspReader";
  public static String sSvcAdminWspSender = "SvcAdminWspSender";

  protected Map<String, Object> fParamWspParams = null;
  protected InputStream fParamWspMeta = null;
  /**
   * Set only through setParamWspType. When true, the transmitted type is replaced by its full form
   * from the packs.
   */
  protected boolean fParamNormaliseWspType = false;
  protected InputStream fParamArchive = null;
  /**
   * Once set, directly or by normalisation, it is reused by every later call to xGetNewWspType.
   */
  protected WspTypeInst fNewWspType = null;

  protected IRepository fRepository = null;
  protected IWspDefinition fWspDefinition = null;
  protected IWspHandler fWspHandler = null;
  protected IWspHandler.IWspTypeUpdater fUpdater = null;
  protected ILogMsg fMessageException = null;

  public SvcAdminWspDialog(SvcAdminWsp pService) {
    super(pService);
  }

  public void setParamWspParams(Map<String, Object> pParams) {
    fParamWspParams = pParams;
  }

  public Map<String, Object> getParamWspParams() {
    return fParamWspParams;
  }

  public void setParamWspMeta(InputStream pWspMeta) {
    fParamWspMeta = pWspMeta;
  }

  /** L'archive (zip) des sources du wsp que crée CreateWspImport. */
  public void setParamArchive(InputStream pArchive) {
    fParamArchive = pArchive;
  }

  public InputStream getParamArchive() {
    return fParamArchive;
  }

  /**
   * Le nouveau type du wsp, donné directement (sans passer par des métadonnées xml) : il prime sur
   * le type transmis par setParamWspType ; c'est le type complet que les packs du dépôt donnent
   * pour sa référence et ses options qui est appliqué.
   */
  public void setNewWspType(WspTypeInst pWspType) {
    fNewWspType = pWspType;
  }

  public WspTypeInst getNewWspType() {
    return fNewWspType;
  }

  /**
   * Le type de wsp (corps de la requête) ; normalisé, c'est le type complet que les packs du dépôt
   * donnent pour sa référence et ses options qui est appliqué.
   */
  public void setParamWspType(InputStream pWspType, boolean pNormalise) {
    // Shares the metadata field with setParamWspMeta, so whichever is called last wins.
    fParamWspMeta = pWspType;
    fParamNormaliseWspType = pNormalise;
  }

  /** Le dépôt, null s'il n'a pu être obtenu. */
  public IRepository getRepository() {
    return fRepository;
  }

  /** La définition du wsp visé, null s'il n'existe pas. */
  public IWspDefinition getWspDefinition() {
    return fWspDefinition;
  }

  public IWspHandler getWspHanler() {
    return fWspHandler;
  }

  public IWspHandler getWspHandler() {
    return fWspHandler;
  }

  public IWspHandler.IWspTypeUpdater getUpdater() {
    return fUpdater;
  }

  public ILogMsg getMessageException() {
    return fMessageException;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared on the exec frame takes precedence. The named default is used only when
    // none is declared.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : sSvcAdminWspReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : sSvcAdminWspSender;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_LIST;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = hGetCdAction();
    try {
      fRepository = ((SvcAdminWsp) fService).getRepository(this);
      IWspProvider vWspProvider = fRepository.getWspProvider();
      String vWspCode = hGetParam();
      // Sans param, le code du wsp à créer est le createdCode de ses paramètres (voir IWspProvider).
      if (vWspCode == null && fParamWspParams != null && fParamWspParams.get("createdCode") != null) vWspCode = fParamWspParams.get("createdCode").toString();
      if (CDACTION_CREATEWSP.equals(vCdAction) || CDACTION_CREATEWSPIMPORT.equals(vCdAction)) {
        if (!vWspProvider.controlAccess(hGetUser(), IWspProvider.PERM_WSP_CREATE)) {
          throw LogMgr.newException("La création d'atelier n'est pas autorisée.");
        }
        // Normalisé, le wsp est créé du type complet que les packs donnent pour le type transmis.
        InputStream vWspMeta = fParamNormaliseWspType && fParamWspMeta != null ? xGetNewWspType().getXmlAsBlob().getInputStream(true) : fParamWspMeta;
        // The fParamWspMeta check matters. Without metadata, xGetNewWspType would fall back to
        // fWspHandler, which is still null before creation. Normalising also consumes the
        // transmitted stream, so the full type's XML is sent instead.
        vWspProvider.createWsp(vWspCode, fParamWspParams, vWspMeta);
        // Import runs only after creation succeeded, into the workspace just created.
        if (CDACTION_CREATEWSPIMPORT.equals(vCdAction)) xImportArchive(vWspCode);
      }
      // Lookup runs after any creation, so the sender sees the new workspace. Definition and
      // handler both stay null when the code is unknown.
      if (vWspCode != null) {
        fWspDefinition = vWspProvider.getWspDefinition(vWspCode);
        // The handler is fetched only for an existing definition. xNeedWsp guards every later use
        // of it.
        if (fWspDefinition != null) fWspHandler = fRepository.getWspHandler(vWspCode, true);
      }
      if (CDACTION_DELETEWSP.equals(vCdAction)) {
        xNeedWsp(vWspCode).deleteWsp(fParamWspParams);
      } else if (CDACTION_UPDATEWSPPROPS.equals(vCdAction)) {
        xNeedWsp(vWspCode).updateWsp(fParamWspParams);
      } else if (CDACTION_ISMIGRATIONNEEDED.equals(vCdAction)) {
        // Only builds the updater, exposed through getUpdater. Nothing is switched.
        xNeedWsp(vWspCode);
        fUpdater = fWspHandler.newWspTypeUpdater(xGetNewWspType());
      } else if (CDACTION_UPDATEWSPTYPE.equals(vCdAction)) {
        xNeedWsp(vWspCode);
        fUpdater = fWspHandler.newWspTypeUpdater(xGetNewWspType());
        // A type change that needs migration is refused here. Only MigrateUpdateWspType migrates
        // content.
        if (fUpdater.isMigrationNeeeded()) {
          throw LogMgr.newException("Le nouveau type de l'atelier '%s' demande une migration.", vWspCode);
        }
        fUpdater.switchToNewWspType();
      } else if (CDACTION_MIGRATEUPDATEWSPTYPE.equals(vCdAction)) {
        xNeedWsp(vWspCode);
        fUpdater = fWspHandler.newWspTypeUpdater(xGetNewWspType());
        // Migrates the content and switches the type in one call, as the current user.
        fUpdater.migrateAndSwitchToNewWspType(hGetUser(), false);
      } else if (CDACTION_ACTIVATEMODELOADALLITEMS.equals(vCdAction) || CDACTION_DECTIVATEMODELOADALLITEMS.equals(vCdAction)) {
        // The workspace must be an HWorkspaceFs. The mode is turned on only for
        // ActivateModeLoadAllItems and off for DectivateModeLoadAllItems.
        xNeedWsp(vWspCode);
        ((HWorkspaceFs) fWspHandler.getWsp()).hSetModeLoadAllItems(CDACTION_ACTIVATEMODELOADALLITEMS.equals(vCdAction));
      }
    } catch (Exception e) {
      // Errors are kept for the sender instead of thrown. The dialog is returned in every case.
      LogMgr.addMessage(e, "Action '%s' on workspace '%s' failed.", vCdAction, hGetParam());
      fMessageException = LogMgr.getMessage(e);
    }
    return this;
  }

  /**
   * Les sources de l'archive (zip, chemins relatifs à la racine du wsp) sont écrites dans le wsp
   * créé.
   */
  protected void xImportArchive(String pWspCode) throws Exception {
    if (fParamArchive == null) throw LogMgr.newException("No archive to import in workspace '%s'.", pWspCode);
    IHWorkspace vWsp = fRepository.getWsp(pWspCode, true);
    if (vWsp == null) throw LogMgr.newException("Workspace '%s' unknown.", pWspCode);
    ISrcNode vRoot = vWsp.findNodeByUri("");
    // Closing the zip stream also closes the archive stream passed in.
    try (ZipInputStream vZip = new ZipInputStream(fParamArchive)) {
      for (ZipEntry vEntry = vZip.getNextEntry(); vEntry != null; vEntry = vZip.getNextEntry()) {
        // Directory entries carry no content. Their nodes are reached through the file paths.
        if (vEntry.isDirectory()) continue;
        // Entry names are relative, so a slash is prefixed: "a/b.xml" becomes "/a/b.xml" under the
        // root.
        ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vRoot, "/" + vEntry.getName());
        // Each entry is read fully into memory before being written to its node.
        SrcFeatureStreams.writeFrom(vNode, new ByteArrayInputStream(vZip.readAllBytes()));
      }
    }
  }

  /** La définition du wsp visé, qui doit exister. */
  protected IWspDefinition xNeedWsp(String pWspCode) throws Exception {
    if (fWspDefinition == null) throw LogMgr.newException("Workspace '%s' unknown.", pWspCode);
    return fWspDefinition;
  }

  /**
   * Le type de wsp lu dans les métadonnées transmises, ou à défaut le type actuel du wsp ; normalisé
   * (ou donné par setNewWspType), le type complet que les packs donnent pour sa référence et ses
   * options : celui de la ressource du type, à défaut celui que décrit sa définition dans les packs.
   */
  protected IWspTypeFull xGetNewWspType() throws Exception {
    // With no direct type and no metadata, the current type of the workspace is returned as is.
    if (fNewWspType == null) {
      if (fParamWspMeta == null) return fWspHandler.getWspType();
      WspType vWspType = xReadWspType(fParamWspMeta);
      if (vWspType == null) throw LogMgr.newException("No wspType in the workspace meta.");
      // Not normalised: the type read from the metadata is applied unchanged.
      if (!fParamNormaliseWspType) return vWspType;
      // Cached, so a later call never rereads the metadata stream it has already consumed.
      fNewWspType = WspTypeInst.normalize(vWspType, fRepository.getPackMgr(), false);
    }
    // The full type held by the repository is preferred. Otherwise the type is reparsed from the
    // instance's XML.
    IWspTypeFull vFull = fRepository.getWspTypeFull(fNewWspType);
    if (vFull != null) return vFull;
    try (InputStream vXml = fNewWspType.getXmlAsBlob().getInputStream(true)) {
      return xReadWspType(vXml);
    }
  }

  /** Le type de wsp de ces métadonnées, null si elles n'en ont pas. */
  protected WspType xReadWspType(InputStream pWspMeta) throws Exception {
    WspTypeContentHandler vHandler = new WspTypeContentHandler(fRepository.getResMgr());
    // The reader comes from a pool and is always returned in finally, even when parsing fails.
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      vHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(pWspMeta));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
    }
    return vHandler.getWspType();
  }
}
