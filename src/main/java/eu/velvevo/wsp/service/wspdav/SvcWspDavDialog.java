package eu.velvevo.wsp.service.wspdav;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.fw.log.LogMgr;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.srcdav.SvcSrcDavDialog;
import eu.velvevo.core.webdav.HttpRespOptions;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.IRepository;

/**
 * WebDAV dialog whose URL paths start with a workspace code, followed by the path inside that
 * workspace.
 */
public class SvcWspDavDialog extends SvcSrcDavDialog {
   
   public SvcWspDavDialog(IService pService) {
      super(pService);
   }
   
   @Override
   public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      // An initializer declared in the exec frame takes priority; otherwise the shared
      // SvcWspDavReader reads the request.
      if(pDeclaredInExecFrame != null) {
         return pDeclaredInExecFrame;
      }
      return SvcWspDavReader.SINGLETON;
   }
   
   /**
    * @return la source du dialogue.
    */
   public ISrcNode getSource() {
      return fSource;
   }
   
   @Override
   protected IDialog xDoOptions() throws Exception {
      // MOVE is always refused by hasPermForMove, so it is also removed from the methods
      // advertised by OPTIONS. The flag is cleared on a duplicate, not on the result set by super.
      super.xDoOptions();
      HttpRespOptions vOptions = (HttpRespOptions) fDialogResult;
      if(vOptions.isMOVE()) {
         fDialogResult = vOptions.duplicate().setMOVE(false);
      }
      return this;
   }
   
   @Override
   protected int xLoadSource() throws Exception {
      // The source is parsed once, by whichever of xLoadSource, xGetRoot or xGetPathFromRoot runs
      // first, and then reused.
      if(fSource == null) {
         fSource = xParseUrl(fParamPathRes);
      }
      return fSource.getContentStatus();
   }
   
   /**
    * Retourne la source racine du service.
    */
   @Override
   protected ISrcNode xGetRoot() throws Exception {
      if(fSource == null) {
         fSource = xParseUrl(fParamPathRes);
      }
      // The root is the root of the workspace the source belongs to.
      return fSource.findNodeByUri("");
   }
   
   /**
    * Retourne le chemin de la source en relatif à la racine.
    * @return la source en relatif de la racine
    */
   @Override
   protected String xGetPathFromRoot() throws Exception {
      if(fSource == null) {
         fSource = xParseUrl(fParamPathRes);
      }
      return fSource.getSrcUri();
   }
   
   /**
    * Splits a URL into a workspace code and a path inside it. For example, "/myWsp/a/b.xml/" gives
    * code "myWsp" and path "/a/b.xml", and "myWsp" gives that workspace's root. A null, empty or
    * "/" URL throws, and so does an unknown workspace code.
    */
   protected ISrcNode xParseUrl(String pUrl) throws Exception {
      String vUrl = pUrl;
      IRepository vRepos = ((SvcWspDav) fService).getRepository(this);
      if(vUrl == null || vUrl.length() == 0 || (vUrl.length() == 1 && vUrl.charAt(0) == '/')) {
         throw LogMgr.newException("No workspace defined in url.");
      }
      // Only one trailing slash is removed.
      if(vUrl.charAt(vUrl.length() - 1) == '/') {
         vUrl = vUrl.substring(0, vUrl.length() - 1);
      }
      int vOffStart = vUrl.charAt(0) == '/' ? 1 : 0;
      int vOffs = vUrl.indexOf('/', vOffStart);
      String vCodeWsp = null;
      if(vOffs > 0) {
         vCodeWsp = vUrl.substring(vOffStart, vOffs);
         // The remaining path keeps its leading slash.
         vOffStart = vOffs;
      } else {
         vCodeWsp = vOffStart > 0 ? vUrl.substring(vOffStart) : vUrl;
         vOffStart = vUrl.length();
      }
      IHWorkspace vWorkspace = vRepos.getWsp(vCodeWsp, true);
      if(vWorkspace == null) {
         throw LogMgr.newException("Workspace '" + vCodeWsp + "' unknown in url: '" + pUrl + "' with cdaction=" + getCdAction());
      }
      // When nothing follows the code, the result is the workspace root.
      if(vOffStart >= vUrl.length()) {
         return vWorkspace.findNodeByUri("");
      }
      return vWorkspace.findNodeByUri(vUrl.substring(vOffStart));
   }
   
   /**
    * Retourne le noeud défini par pDstPath (code de l'atelier suivi du chemin dans l'atelier).
    * @param pDstPath Le chemin de la destination, préfixé par le code de l'atelier.
    * @return le noeud de la destination
    */
   @Override
   protected ISrcNode xGetDst(String pDstPath) throws Exception {
      return xParseUrl(pDstPath);
   }
   
   @Override
   protected boolean xIsDstInSrc(ISrcNode pDst, ISrcNode pSource) {
      // Nodes in different workspaces can never contain one another, so only pairs in the same
      // workspace reach the path check in super.
      if(((IWspSrc) pDst).getWorkspace() != ((IWspSrc) pSource).getWorkspace()) {
         return false;
      }
      return super.xIsDstInSrc(pDst, pSource);
   }
   
   /**
    * Retourne true si l'utilisateur courant a le droit de se servir de la methode HTTP GET.
    * @param pNode un noeud
    * @param pNodeType un type de noeud
    */
   @Override
   protected boolean hasPermForRead(ISrcNode pNode, int pNodeType) throws Exception {
      // Read needs super's check and a context user. Super admins always pass; other users need
      // the GET permission for the roles on the node.
      if(!super.hasPermForRead(pNode, pNodeType)) {
         return false;
      }
      IUser vUser = getContextUser();
      if(vUser == null)
         return false;
      // si c'est le super admin, droit d'accès
      if(vUser.isSuperAdmin()) {
         return true;
      }
      return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.GET, SrcFeatureRoles.getRoles(pNode));
   }
   
   /**
    * Retourne true si l'utilisateur courant a le droit de se servir de la methode HTTP PUT.
    * @param pNode un noeud
    * @param pNodeType un type de noeud
    */
   @Override
   protected boolean hasPermForPut(ISrcNode pNode, int pNodeType) throws Exception {
      // Same rule as for read, using the PUT permission.
      if(!super.hasPermForPut(pNode, pNodeType)) {
         return false;
      }
      IUser vUser = getContextUser();
      if(vUser == null)
         return false;
      // si c'est le super admin, droit d'accès
      if(vUser.isSuperAdmin()) {
         return true;
      }
      return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.PUT, SrcFeatureRoles.getRoles(pNode));
   }
   
   /**
    * Retourne true si l'utilisateur courant a le droit de se servir de la methode HTTP MKCOL.
    * @param pNode le noeud de destination.
    * @return true si l'utilisateur peut créer un noeud à l'adresse indiquée par le noeud
    */
   @Override
   protected boolean hasPermForMkCol(ISrcNode pNode) throws Exception {
      // Same rule as for read, but the permission depends on the node type.
      if(!super.hasPermForMkCol(pNode)) {
         return false;
      }
      IUser vUser = getContextUser();
      if(vUser == null)
         return false;
      // si c'est le super admin, droit d'accès
      if(vUser.isSuperAdmin()) {
         return true;
      }
      // c'est un espace, on utilise le curseur "mkcol_space"
      if(WspSrcUtil.getWspNodeType(pNode.getSrcUri()) == IWspSrc.WspNodeType.space) {
         return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT))
            .hasPermission(SvcWspDav_Perms.MKCOL_space, SrcFeatureRoles.getRoles(pNode));
      }
      // pour créer tout autre noeud, on utilise le curseur "mkcol_item"
      return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.MKCOL_item, SrcFeatureRoles.getRoles(pNode));
   }
   
   /**
    * Retourne true si l'utilisateur courant a le droit de se servir de la methode HTTP DELETE.
    * @param pNode un noeud
    * @param pNodeType un type de noeud
    */
   @Override
   protected boolean hasPermForRemove(ISrcNode pNode, int pNodeType) throws Exception {
      // Same rule as for read, using the REMOVE permission.
      if(!super.hasPermForRemove(pNode, pNodeType)) {
         return false;
      }
      IUser vUser = getContextUser();
      if(vUser == null)
         return false;
      // si c'est le super admin, droit d'accès
      if(vUser.isSuperAdmin()) {
         return true;
      }
      return ((ExtPoints) pNode.getAspect(SrcFeatureRoles.EXTPOINTS_ASPECT)).hasPermission(SvcWspDav_Perms.REMOVE, SrcFeatureRoles.getRoles(pNode));
   }
   
   /**
    * Retourne true si l'utilisateur courant a le droit de se servir de la methode HTTP MOVE.
    * @param pFromNode le noeud de départ.
    * @param pFromType le type du noeud de départ.
    * @param pToNode le noeud d'arrivée.
    * @param pToType le type du noeud d'arrivée.
    * @return true s'il peut déplacer le noeud indiqué par pFromNode dans l'emplacement indiqué par pToNode
    */
   @Override
   protected boolean hasPermForMove(ISrcNode pFromNode, int pFromType, ISrcNode pToNode, int pToType) {
      // MOVE is never allowed through this service, whatever the user or nodes.
      return false;
   }
   
   @Override
   protected boolean isRenderHtmlPageOnFolder() {
      // Folders are never rendered as HTML pages.
      return false;
   }
   
}
