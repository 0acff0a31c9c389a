package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.helpers.lnk.TreeSrcNodeLnkProvider;
import com.velvevo.src.helpers.util.ZipperSrc;
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding;

import eu.velvevo.facet.export.FacetExport;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.InputStreamByteStream;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Dialog applicable à un workspace pour l'export d'items ou _[xxxSc]_*.*
 * 
 */
public class SvcExportDialog extends SvcDialogBase {

  public static final String CDACTION_EXPORT = "Export";

  /** Export envoyé à une cible (voir setParamTarget) par le service remoteContent. */
  public static final String CDACTION_SENDTO = "SendTo";
  
  /**
   * Scope de l'export, le noeud spécifié par refUri, ou le réseau autour de ce noeud 
   */
  public static final String SCOPE_NODE = "node";
  public static final String SCOPE_NET  = "net";
  /**
   * Format de génération de la source sur le réseau 
   */
  public static final String FORMAT_JAR    = "jar";
  public static final String FORMAT_ZIP    = "zip";
  public static final String FORMAT_STREAM = "stream";
  
  public static String sParamsInit = "SvcExportReader";

  /**
   * Dossier de l'archive qui reçoit les ressources liées en mode {@link EExportMode#rootAndRes}.
   */
  public static String sUriSpaceRes = "/res";
  /**
   * These characters are removed from the workspace title before it becomes a download file name:
   * $ / < > | ? : * quotes, backslash and control characters. For example, "My: Wsp?" becomes "My
   * Wsp".
   */
  protected static Pattern sFileNameFilter = Pattern.compile("\\$|\\/|\\>|\\<|\\||\\?|\\:|\\*|\\\"|\\'|\\\\|\\p{Cntrl}|\\t}");

  protected String fParamRefUri = null;
  protected String fParamFormat = null;
  protected String fParamScope = null;
  protected String fParamMode = null;
  protected String fParamLink = null;
  /** Sources à exporter (appels depuis le code) ; sinon celle de fParamRefUri. */
  protected List<String> fParamRefUris = null;
  protected boolean fParamIncludeWspMeta = true;
  protected boolean fParamIncludeWspOrigin = true;
  /** Requête d'envoi de l'action SendTo (url, method, addQSParams, headers : voir SendRequest). */
  protected Map<String, Object> fParamTarget = null;

  /** Sources résolues par findSrcs. */
  protected List<ISrcNode> fSrcNodes = null;

  protected IHWorkspace fWorkspace = null;
  protected ISrcNode fSrcNode = null;
  protected ILogMsg fError = null;
  protected Object fDialogResult = null;

  public SvcExportDialog(SvcExport pService) {
    super(pService);
  }

  public String getParamRefUri() {
    return fParamRefUri;
  }

  public void setParamRefUri(String pArg1) {
    fParamRefUri = pArg1;
  }
  
  /** Format demandé ; null s'il est absent ou inconnu (l'export se fait alors en jar). */
  public EExportFormat getParamFormat() {
    return xValueOf(EExportFormat.class, fParamFormat);
  }

  public void setParamFormat(String pArg1) {
    fParamFormat = pArg1;
  }

  public void setParamFormat(EExportFormat pFormat) {
    fParamFormat = pFormat != null ? pFormat.name() : null;
  }

  public EExportScope getParamScope() {
    return xValueOf(EExportScope.class, fParamScope);
  }

  public void setParamScope(String pArg1) {
    fParamScope = pArg1;
  }

  public void setParamScope(EExportScope pScope) {
    fParamScope = pScope != null ? pScope.name() : null;
  }

  /** Organisation de l'archive ; null (absente ou inconnue) vaut {@link EExportMode#wspTree}. */
  public EExportMode getParamMode() {
    return xValueOf(EExportMode.class, fParamMode);
  }

  public void setParamMode(String pMode) {
    fParamMode = pMode;
  }

  public void setParamMode(EExportMode pMode) {
    fParamMode = pMode != null ? pMode.name() : null;
  }

  /** Forme des liens ; null (absente ou inconnue) vaut {@link EExportLink#absolute}. */
  public EExportLink getParamLink() {
    return xValueOf(EExportLink.class, fParamLink);
  }

  public void setParamLink(String pLink) {
    fParamLink = pLink;
  }

  public void setParamLink(EExportLink pLink) {
    fParamLink = pLink != null ? pLink.name() : null;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public void setParamRefUris(List<String> pRefUris) {
    fParamRefUris = pRefUris;
  }

  public boolean getParamIncludeWspMeta() {
    return fParamIncludeWspMeta;
  }

  public void setParamIncludeWspMeta(boolean pInclude) {
    fParamIncludeWspMeta = pInclude;
  }

  public boolean getParamIncludeWspOrigin() {
    return fParamIncludeWspOrigin;
  }

  public void setParamIncludeWspOrigin(boolean pInclude) {
    fParamIncludeWspOrigin = pInclude;
  }

  public Map<String, Object> getParamTarget() {
    return fParamTarget;
  }

  public void setParamTarget(Map<String, Object> pParamTarget) {
    fParamTarget = pParamTarget;
  }

  /** Sources à exporter, résolues par {@link #findSrcs()}. */
  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecframe, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : sParamsInit;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecframe, Object pDeclaredInExecFrame) {
    if (pDeclaredInExecFrame != null) return pDeclaredInExecFrame;
    // With no built result, the client gets a 404. This happens when the export failed or another
    // action ran.
    return fDialogResult != null ? fDialogResult : new WResultatError(404);
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_EXPORT;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {

    IDialog lResult = this;

    if (CDACTION_EXPORT.equals(hGetCdAction())) {
      try {
        // Résolution des ressources pour l'export ; une source absente est une erreur (voir checkSrcExist),
        // gardée dans fError et non envoyée au client.
        findSrcs();
        // Exécution de l'export. On a résolu les ressources
        xExport();
      } catch (Exception e) {
        // Errors are not rethrown. The dialog itself is returned, and getDialogResult then answers
        // 404.
        fError = LogMgr.getMessage(e);
      }
    } else if (CDACTION_SENDTO.equals(hGetCdAction())) {
      try {
        findSrcs();
        xExport();
        xSendTo();
      } catch (Exception e) {
        // As for Export, the error is kept and the result stays empty.
        fError = LogMgr.getMessage(e);
        fDialogResult = null;
      }
    } else {
      lResult = super.xExecuteDialog();
    }

    return lResult;
  }

  /**
   * Résout le workspace (param) et les sources à exporter : celles de fParamRefUris, sinon celle de
   * fParamRefUri (tout le workspace s'il est absent ou vide).
   */
  public void findSrcs() throws Exception {
    // Workspace
    fWorkspace = ((SvcExport) fService).getRepository(this).getWsp(hGetParam(), true);
    ISrcNode vRoot = fWorkspace.findNodeByUri("");
    List<String> vRefUris = fParamRefUris != null ? fParamRefUris : Collections.singletonList(fParamRefUri);
    fSrcNodes = new ArrayList<>(vRefUris.size());
    for (String vRefUri : vRefUris) {
      ISrcNode vNode = vRefUri == null || vRefUri.length() == 0 ? vRoot : SrcFeatureIds.findNodeByRefUri(vRoot, vRefUri);
      if (vNode == null) throw LogMgr.newException("La source de l'export '%s' n'existe pas.", vRefUri);
      fSrcNodes.add(vNode);
    }
    fSrcNode = fSrcNodes.size() == 1 ? fSrcNodes.get(0) : vRoot;
  }

  /**
   * Envoie l'archive produite à la cible : le résultat devient le statut de la réponse de la cible.
   */
  protected void xSendTo() throws Exception {
    SendRequest vSend = ((SvcExport) fService).getSendContent();
    if (vSend == null) throw LogMgr.newException("Le service '%s' n'a pas de service remoteContent pour envoyer l'export.", fService.getSvcCode());
    if (fParamTarget == null) throw LogMgr.newException("Aucune cible pour l'envoi de l'export.");
    fDialogResult = vSend.sendRequest(fParamTarget, ((HttpRespGet) fDialogResult).getByteStream(), this);
  }

  /**
   * Une source sans contenu (disparue) est signalée comme manquante.
   */
  public void checkSrcExist(ISrcNode pNode) throws Exception {
    if (pNode.getContentStatus() <= 0) throw LogMgr.newException("La source de l'export '%s' n'existe pas.", pNode.getSrcUri());
  }

  /**
   * Uri de la source dans le workspace vivant, d'où se calculent les dossiers communs et les
   * profondeurs du plan d'export.
   */
  public String getLiveUri(ISrcNode pNode) throws Exception {
    return pNode.getSrcUri();
  }

  /**
   * Sortie d'export d'une source, ses références réécrites par le plan de renommage (voir
   * {@link #xCreateExportNode(ISrcNode, IHRenamingPlan)}) ; pour les plans d'export, qui ne
   * déclarent pas d'exception.
   */
  public ISrcNode createExportNode(ISrcNode pSrcNode, IHRenamingPlan pPlanRename) {
    try {
      return xCreateExportNode(pSrcNode, pPlanRename);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void xExport() throws Exception {
    if (fSrcNodes == null) findSrcs();
    if (getParamMode() == EExportMode.rootAndRes) {
      // Les racines exportées à la racine de l'archive, leurs ressources liées dans sUriSpaceRes
      RootAndResRenamingPlan vPlan = new RootAndResRenamingPlan(fWorkspace.findNodeByUri(""), getParamLink() == EExportLink.relative);
      xBuildResult(vPlan.computePlan(this, sUriSpaceRes));
      return;
    }
    if (fSrcNodes.size() != 1) {
      // Plusieurs sources : chacune à son uri dans le wsp, les liens restent donc valides
      ISrcNode vRoot = fWorkspace.findNodeByUri("");
      FacetExport.UriReplacement vPlan = new FacetExport.UriReplacement(vRoot);
      TreeSrcNodeLnkProvider vTree = new TreeSrcNodeLnkProvider();
      for (ISrcNode vNode : fSrcNodes) {
        checkSrcExist(vNode);
        vTree.addLeaf(vNode.getSrcUri(), createExportNode(vNode, vPlan));
      }
      xBuildResult(vTree);
      return;
    }
    // A node with no content is reported as missing.
    checkSrcExist(fSrcNode);
    // The format parameter, not the scope, is compared with SCOPE_NET. Only the value "net"
    // reaches xExportNet, which throws, so that request ends in fError.
    if (fParamFormat == null) {
      // No format -> On tente un export de l'item design/présentation de la source voulu
      xExportNode();
    } else if (fParamFormat.equals(SCOPE_NET)) {
      // On va chercher l'item design/présentation concerné dont fSrcNode  est sa source de design/présentation
      xExportNet();
    } else {
      // Format inconnu -> On tente un export de l'item design/présentation de la source voulu
      xExportNode();
    }
  }

  protected void xExportNode() throws Exception {
    // On passe le noeud qui pointe sur l'item design (ou source de prst maitre, ou le nde design tout court si complexe), éventuellement wrappé dans le plan de renommage
    xBuildResult(xCreateExportNode(fSrcNode, new FacetExport.UriReplacement(fSrcNode)));
  }

  protected void xExportNet() throws Exception {
    // TODO on exporte le réseau autour du noeud fSrcNode... Par défaut c'est ses dépendances, le noeud push sont options possible ?
    throw new Exception("Not implemented");
  }

  protected void xBuildResult(ISrcNode pNode) throws Exception {
    // A null or unknown format falls back to jar. Only "zip" and "stream" are matched exactly,
    // case-sensitively.
    if (fParamFormat == null) {
      // No format -> On passe en jar
      xBuildResultJar(pNode);
    } else if (fParamFormat.equals(FORMAT_ZIP)) {
      xBuildResultZip(pNode);
    } else if (fParamFormat.equals(FORMAT_STREAM)) {
      xBuildResultStream(pNode);
    } else {
      // Format inconnu -> On passe en jar
      xBuildResultJar(pNode);
    }
  }

  protected void xBuildResultJar(ISrcNode pNode) throws Exception {
    // Outil de zippage de source dans un flot Bytes
    HttpRespGet lFicGet = new HttpRespGet();
    // An empty or absent refUri means the whole workspace, so the file is named from the workspace
    // title. Otherwise the file is named from the node.
    if(xIsWholeArchive()){
      // On zippe tout le workspace (ou l'arbre du plan d'export)
      lFicGet.setStream(new ZipperSrc(pNode, null, null));
      lFicGet.setDownloadNameFile(getWspName().concat(".jar"));
    } else {
      // On zippe juste le pNode, et ce qui est en dessous
      lFicGet.setStream(new ZipperSrc(pNode, pNode.getSrcName(), null));
      lFicGet.setDownloadNameFile(pNode.getSrcName().concat(".jar"));
    }
    lFicGet.setContentType("application/jar");

    // Mise à date pour gestion biblio navigateur : modif des items.xml, config... et modif toutes ressources du ws
    long lastModif = pNode.getLastModif();
    // A non-positive last-modified time is sent as 0.
    lFicGet.setLastModifDate(lastModif > 0 ? lastModif : 0 );

    fDialogResult = lFicGet;
  }
  
  protected void xBuildResultZip(ISrcNode pNode) throws Exception {
    // Outil de zippage de source dans un flot Bytes
    HttpRespGet lFicGet = new HttpRespGet();
    // The same rules as the jar branch apply; only the zipper and the extension differ.
    if(xIsWholeArchive()){
      // On zippe tout le workspace (ou l'arbre du plan d'export)
      lFicGet.setStream(new ZipperSrcFreeEncoding(pNode, null, null));
      lFicGet.setDownloadNameFile(getWspName().concat(".zip"));
    } else {
      // On zippe juste le pNode, et ce qui est en dessous
      lFicGet.setStream(new ZipperSrcFreeEncoding(pNode, pNode.getSrcName(), null));
      lFicGet.setDownloadNameFile(pNode.getSrcName().concat(".zip"));
    }
    lFicGet.setContentType("application/zip");

    // Mise à date pour gestion biblio navigateur : modif des items.xml, config... et modif toutes ressources du ws
    long lLastModif = pNode.getLastModif();
    lFicGet.setLastModifDate(lLastModif > 0 ? lLastModif : 0 );

    fDialogResult = lFicGet;
  }
  
  protected void xBuildResultStream(ISrcNode pNode) throws Exception {
    // Le stream, c'est le permis que d'une ressource, si on a un ws ou un dossier -> jar
    if(pNode.getContentStatus() != 1){
      xBuildResultJar(pNode);
    }else{
      HttpRespGet lFicGet = new HttpRespGet();
      lFicGet.setStream(new InputStreamByteStream(pNode.newInputStream(true)));
      lFicGet.setDownloadNameFile(pNode.getSrcName());
      lFicGet.setContentType(pNode.getContentType());
      // The length comes from the node's content size, so the response length must match what
      // newInputStream yields.
      lFicGet.setLength(pNode.getContentSize());

      // Mise à date pour gestion biblio navigateur 
      long lastModif = pNode.getLastModif();
      lFicGet.setLastModifDate(lastModif > 0 ? lastModif : 0 );
     
      fDialogResult = lFicGet;
    }
  }
  
  /**
   * Préparation de la sortie en fonction du type de source à exporter.
   * <br>Si l'aspect item existe et si un module d'export est trouvé, on le lance sur l'aspect item du noeud, sinon on prend le noeud tel quel.
   * <br>Sinon, on retourne un SpaceWrapper du noeud, pour filtrer les export.
   */
  protected ISrcNode xCreateExportNode(ISrcNode pSrcNode, IHRenamingPlan pPlanRename) throws Exception {
    // On cherche l'aspect IWspSrcItemType pour avoir le type ss d'où on pourra récupérer le module d'export
    IHItemType lItemType = pSrcNode.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
    // A node without an item type aspect is treated as a folder. It is wrapped so that each child
    // goes through this method again.
    if (lItemType != null) {
      // On traite un aspect itemType -> On a été pointé sur une source design ou présentation
      // On récupère le traducteur adapté au ss pour cette source
      IHModule lModuleExport = lItemType.hGetModule(((SvcExport)fService).getCodeModuleExport(this));
      // A module that is not an IFacetExporter is ignored, and the node is exported as is.
      if(lModuleExport != null && lModuleExport instanceof IFacetExporter){
        // On a le module d'export -> on l'exécute sur l'item de la source qui nous a été pointé 
        ISrcNode lOut = ((IFacetExporter) lModuleExport).exportItem(pPlanRename, pSrcNode.getAspect(IWspSrc.WSPSRC_ASPECT_TYPE), null);
        if(lOut != null){
          // On pass la sortie du module, elle contient potentiellement tous les fichiers de l'export.
          return lOut;
        }
      }
      // On a pas trouvé de module ou pas de sortie -> On pass le noeud tel quel
      return pSrcNode;
    } else {
      // On traite un dossier, il a potentiellement des items dedans, on s'en remet à un SpaceWrapper
      return new SpaceWrapper(pSrcNode, pPlanRename);
    }
  }

  /**
   * L'archive porte tout le workspace ou l'arbre d'un plan d'export (plusieurs sources, mode
   * rootAndRes) et se nomme d'après le workspace ; sinon elle porte une seule source, à sa racine.
   */
  protected boolean xIsWholeArchive() {
    if (fParamRefUris != null && (fParamRefUris.size() != 1 || getParamMode() == EExportMode.rootAndRes)) return true;
    String vRefUri = fParamRefUris != null ? fParamRefUris.get(0) : fParamRefUri;
    return vRefUri == null || vRefUri.length() == 0;
  }

  /** Valeur de l'enum de ce nom, null si le nom est absent ou inconnu. */
  protected static <E extends Enum<E>> E xValueOf(Class<E> pEnum, String pName) {
    if (pName == null) return null;
    for (E vValue : pEnum.getEnumConstants()) {
      if (vValue.name().equals(pName)) return vValue;
    }
    return null;
  }

  /**
   * Titre du worspace nettoyé des charctères spéciaux dans le nom d'un fichier
   */
  protected String getWspName() throws Exception{
    // On n'a pas de noeud, on est sur un export de tout le workspace
    String lTitle = fWorkspace.hGetTitleWorkspace();
    String lNameWsp;
    // A null title falls back to the workspace code, which is used without filtering.
    if (lTitle == null) {
      lNameWsp = fWorkspace.hGetCodeWorkspace();
    } else {
      lNameWsp = sFileNameFilter.matcher(lTitle).replaceAll("");
    }
    return lNameWsp;
  }
  
  /**
   * Noeud pour filtrer l'export des noeud source dans le cas d'une arboscence.
   * <br>Chaque noeud fils est remplacé par le résultat de xCreateExportNode.
   */
  public class SpaceWrapper extends SrcNodeWrapper {
    protected IHRenamingPlan fPlan;

    public SpaceWrapper(ISrcNode pSrcNode, IHRenamingPlan pPlanRename) {
      super(pSrcNode);
      fPlan = pPlanRename;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pChild) throws Exception {
      // This recursion exports nested folders and items through the same rules and the same
      // renaming plan as their parent.
      return xCreateExportNode(pChild, fPlan);
    }
  }

  /** Portée de l'export : le noeud seul ou le réseau autour de lui. */
  public enum EExportScope {
    node, net
  }

  /** Format de l'archive produite. */
  public enum EExportFormat {
    jar, zip, stream
  }

  /** Organisation de l'archive : l'arbre du wsp, ou la racine et ses ressources. */
  public enum EExportMode {
    wspTree, rootAndRes
  }

  /** Forme des liens entre les sources exportées. */
  public enum EExportLink {
    absolute, relative
  }

}
