package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.base.SrcNodeWrapper;
import com.velvevo.src.helpers.util.ZipperSrc;
import com.velvevo.src.helpers.util.ZipperSrcFreeEncoding;

import eu.velvevo.facet.export.FacetExport;
import eu.velvevo.facet.export.IFacetExporter;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.util.regex.Pattern;

/**
 * Dialog applicable à un workspace pour l'export d'items ou _[xxxSc]_*.*
 * 
 */
public class SvcExportDialog extends HSDialog {

  public static final String CDACTION_EXPORT = "Export";
  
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
   * These characters are removed from the workspace title before it becomes a download file name:
   * $ / < > | ? : * quotes, backslash and control characters. For example, "My: Wsp?" becomes "My
   * Wsp".
   */
  protected static Pattern sFileNameFilter = Pattern.compile("\\$|\\/|\\>|\\<|\\||\\?|\\:|\\*|\\\"|\\'|\\\\|\\p{Cntrl}|\\t}");

  protected String fParamRefUri = null;
  protected String fParamFormat = null;
  protected String fParamScope = null;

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
  
  public String getParamFormat() {
    return fParamFormat;
  }

  public void setParamFormat(String pArg1) {
    fParamFormat = pArg1;
  }

  public String getParamScope() {
    return fParamScope;
  }

  public void setParamScope(String pArg1) {
    fParamScope = pArg1;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecframe) {
    return sParamsInit;
  }

  public Object getDialogResult(IExecFrame pExecframe) {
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
  protected String wGetDefaultCdAction() {
    return CDACTION_EXPORT;
  }

  @Override
  protected IHDialog xExecute() throws Exception {

    IHDialog lResult = this;

    if (CDACTION_EXPORT.equals(hGetCdAction())) {
      try {
        // Workspace
        String lCodeWsp = hGetParam();
        fWorkspace = ((SvcExport) fService).getRepository(this).getWsp(lCodeWsp, true);

        // Résolution de la ressource pour l'export
        fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
        // A node with no content is reported as missing. The exception is caught below and kept in
        // fError, not sent to the client.
        if(fSrcNode.getContentStatus() > 0){
          // Exécution de l'export. On a résolu la ressource
          xExport();
        } else {
          throw LogMgr.newException("La source de l'export '%s' n'existe pas.", fParamRefUri);
        }
      } catch (Exception e) {
        // Errors are not rethrown. The dialog itself is returned, and getDialogResult then answers
        // 404.
        fError = LogMgr.getMessage(e);
      }
    } else {
      lResult = super.xExecute();
    }

    return lResult;
  }

  protected void xExport() throws Exception {
    // The format parameter, not the scope, is compared with SCOPE_NET. Only the value "net"
    // reaches xExportNet, which throws, so that request ends in fError.
    if (getParamFormat() == null) {
      // No format -> On tente un export de l'item design/présentation de la source voulu
      xExportNode();
    } else if (getParamFormat().equals(SCOPE_NET)) {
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
    if (getParamFormat() == null) {
      // No format -> On passe en jar
      xBuildResultJar(pNode);
    } else if (getParamFormat().equals(FORMAT_ZIP)) {
      xBuildResultZip(pNode);
    } else if (getParamFormat().equals(FORMAT_STREAM)) {
      xBuildResultStream(pNode);
    } else {
      // Format inconnu -> On passe en jar
      xBuildResultJar(pNode);
    }
  }

  protected void xBuildResultJar(ISrcNode pNode) throws Exception {
    // Outil de zippage de source dans un flot Bytes
    WResultatGet lFicGet = new WResultatGet();
    // An empty or absent refUri means the whole workspace, so the file is named from the workspace
    // title. Otherwise the file is named from the node.
    if(fParamRefUri == null || fParamRefUri.length() == 0){
      // On zippe tout le workspace
      lFicGet.hSetStream(new ZipperSrc(pNode, null, null));
      lFicGet.hSetDownloadNameFile(getWspName().concat(".jar"));
    } else {
      // On zippe juste le pNode, et ce qui est en dessous
      lFicGet.hSetStream(new ZipperSrc(pNode, pNode.getSrcName(), null));
      lFicGet.hSetDownloadNameFile(pNode.getSrcName().concat(".jar"));
    }
    lFicGet.hSetContentType("application/jar");

    // Mise à date pour gestion biblio navigateur : modif des items.xml, config... et modif toutes ressources du ws
    long lastModif = pNode.getLastModif();
    // A non-positive last-modified time is sent as 0.
    lFicGet.hSetLastModifDate(lastModif > 0 ? lastModif : 0 );

    fDialogResult = lFicGet;
  }
  
  protected void xBuildResultZip(ISrcNode pNode) throws Exception {
    // Outil de zippage de source dans un flot Bytes
    WResultatGet lFicGet = new WResultatGet();
    // The same rules as the jar branch apply; only the zipper and the extension differ.
    if(fParamRefUri == null || fParamRefUri.length() == 0){
      // On zippe tout le workspace
      lFicGet.hSetStream(new ZipperSrcFreeEncoding(pNode, null, null));
      lFicGet.hSetDownloadNameFile(getWspName().concat(".zip"));
    } else {
      // On zippe juste le pNode, et ce qui est en dessous
      lFicGet.hSetStream(new ZipperSrcFreeEncoding(pNode, pNode.getSrcName(), null));
      lFicGet.hSetDownloadNameFile(pNode.getSrcName().concat(".zip"));
    }
    lFicGet.hSetContentType("application/zip");

    // Mise à date pour gestion biblio navigateur : modif des items.xml, config... et modif toutes ressources du ws
    long lLastModif = pNode.getLastModif();
    lFicGet.hSetLastModifDate(lLastModif > 0 ? lLastModif : 0 );

    fDialogResult = lFicGet;
  }
  
  protected void xBuildResultStream(ISrcNode pNode) throws Exception {
    // Le stream, c'est le permis que d'une ressource, si on a un ws ou un dossier -> jar
    if(pNode.getContentStatus() != 1){
      xBuildResultJar(pNode);
    }else{
      WResultatGet lFicGet = new WResultatGet();
      lFicGet.hSetInputStream(pNode.newInputStream(true));
      lFicGet.hSetDownloadNameFile(pNode.getSrcName());
      lFicGet.hSetContentType(pNode.getContentType());
      // The length comes from the node's content size, so the response length must match what
      // newInputStream yields.
      lFicGet.hSetLength(pNode.getContentSize());

      // Mise à date pour gestion biblio navigateur 
      long lastModif = pNode.getLastModif();
      lFicGet.hSetLastModifDate(lastModif > 0 ? lastModif : 0 );
     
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
      IHModule lModuleExport = lItemType.hGetModule(((SvcExport)hGetService()).getCodeModuleExport(this));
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
