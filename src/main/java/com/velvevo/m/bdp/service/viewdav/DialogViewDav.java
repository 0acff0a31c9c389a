package com.velvevo.m.bdp.service.viewdav;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.HInitParamsWebdav;
import com.velvevo.m.co.dialog.webdav.HSDialogWebdav;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatPropfind;
import com.velvevo.m.co.service.sourcedav.HSourceDavResource;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMsg;
import eu.velvevo.fw.log.ILogMsg.LogType;

import eu.velvevo.universe.execframe.IExecFrame;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Dialogue WebDAV du service viewdav : PROPFIND (et Init, profondeur 1) sur /<atelier>/<uri>, dont les ressources
 * sont les sources de l'atelier. Son résultat est toujours écrit par le sender SenderViewDav.
 */
public class DialogViewDav extends HSDialogWebdav {

  /** Nom du sender déclaré sur le connecteur de requêtes. */
  public static String sSender = "SenderViewDav";

  protected IHWorkspace fWorkspace = null;

  /** Code de l'atelier désigné par le chemin de la requête. */
  protected String fCodeWsp = null;

  public DialogViewDav(WServiceViewDav pService) {
    super(pService);
  }

  /**
   * Normal and error results both go through the same sender.
   */
  @Override
  public Object getDialogResult(IExecFrame pFrame) {
    return sSender;
  }

  @Override
  protected String xGetPageResultatErreur() {
    return sSender;
  }

  /** Appel hors WebDAV : la source de param et ses enfants directs. */
  @Override
  protected IHDialog xDoInit() throws Exception {
    // Outside WebDAV the depth is forced to 1 and the path comes from param, defaulting to "/".
    HInitParamsWebdav vParam = (HInitParamsWebdav) getParamsInitializer(null);
    vParam.fDepth = 1;
    vParam.fPathRessource = hGetParam() != null ? hGetParam() : "/";
    return xDoPropfindAll();
  }

  @Override
  protected IHDialog xDoPropfindAll() throws Exception {
    // Must run first: it sets fWorkspace and fCodeWsp, which the next test reads.
    ISrcNode vNode = xFindNode(hGetRequestPathRes());
    // An unknown workspace is tested before the node so that it gets its own 404 message.
    if (fWorkspace == null) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND, new LogMsg("Workspace '%s' unknown.", LogType.Error, fCodeWsp));
      return this;
    }
    // A negative content status means the source does not exist.
    if (vNode == null || vNode.getContentStatus() < 0) {
      fPageResultatDav = new WResultatError(HttpServletResponse.SC_NOT_FOUND);
      return this;
    }
    WResultatPropfind vResult = new WResultatPropfind();
    vResult.hAddResource(xNewResource(vNode));
    // Depth 0 returns only the node. Any positive depth lists only the direct children, never
    // deeper levels.
    if (hGetRequestDepth() > 0) {
      List<ISrcNode> vChildren = vNode.listChildrenNodes(new ArrayList<ISrcNode>());
      for (ISrcNode vChild : vChildren) vResult.hAddResource(xNewResource(vChild));
    }
    fPageResultatDav = vResult;
    return this;
  }

  /**
   * Source désignée par /<atelier>/<uri> : l'atelier du référentiel du service, puis l'uri dans l'atelier ; null pour
   * la racine du référentiel, qui n'est pas une source, et pour un atelier inconnu (fWorkspace reste null).
   */
  protected ISrcNode xFindNode(String pPath) throws Exception {
    // For "/ws1/a/b/" this gives workspace "ws1" and uri "/a/b". For "/ws1" the uri is "", the
    // workspace itself.
    String vPath = pPath == null ? "" : pPath.startsWith("/") ? pPath.substring(1) : pPath;
    if (vPath.length() == 0) return null;
    int vOffs = vPath.indexOf('/');
    fCodeWsp = vOffs < 0 ? vPath : vPath.substring(0, vOffs);
    // Set on every lookup, so after a call fWorkspace always matches the last path given.
    fWorkspace = ((WServiceViewDav) fService).hGetRepository(this).hGetWorkspace(fCodeWsp, false);
    if (fWorkspace == null) return null;
    String vUri = vOffs < 0 ? "" : vPath.substring(vOffs);
    if (vUri.endsWith("/")) vUri = vUri.substring(0, vUri.length() - 1);
    return fWorkspace.findNodeByUri(vUri);
  }

  protected HSourceDavResource xNewResource(ISrcNode pNode) throws Exception {
    HSourceDavResource vRes = new HSourceDavResource(pNode);
    vRes.hSetUriInRoot(pNode.getSrcUri());
    vRes.hSetDisplayName(pNode.getSrcName());
    return vRes;
  }
}
