/*
 * Exposes the public workspaces of a repository as the children of a read-only source root. The
 * repository is resolved lazily from a service of the owner universe, so setOwner must be called
 * and fCdServiceRepos set before any child lookup or listing. findChild resolves one workspace by
 * its code, can check the thread user's Read right, and wraps the workspace's generation folder as
 * a child. listChildrenNodes and listChildrenNames enumerate the public workspaces. Content and
 * write operations return null, false or fixed values, and the root serves as its own server and
 * start node.
 */
package com.velvevo.m.bdp.source.pub.fs2;

import com.velvevo.m.bdp.item.fs.HRepositoryFs2;
import com.velvevo.m.bdp.item.fs.HRepositoryFs2.WspHandler;
import eu.velvevo.wsp.repos.IRepositoryHandler;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.ThreadUser;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.NotAllowedException;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.fs.basic.FsBasicFactory;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;
import com.velvevo.src.helpers.lnk.SrcNodeLnkFrontEndRestrictRights;
import com.velvevo.src.helpers.util.SrcServerMultiSources;
import com.velvevo.src.system.ISrcSystem;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class WSourcePubFs2Root extends SrcNodeLnkBase implements Cloneable, ISrcSystem {

  protected String    fCdServiceRepos   = null;
  protected IWUnivers fUniverse         = null;
  protected HRepositoryFs2   fRepository     = null;
  protected String    fNameFolder       = null;
  protected boolean   fCheckUserWspRights = false;

  /**
   * A null or empty folder name both become "", so getOriginalSrcName never returns null.
   */
  public WSourcePubFs2Root(String pNameFolder) {
    if (pNameFolder == null || pNameFolder.length() == 0) {
      this.fNameFolder = "";
    } else {
      this.fNameFolder = pNameFolder;
    }
  }

  /**
   * Synchronized so that concurrent first calls resolve and cache the repository only once. A
   * failed lookup throws and caches nothing, so a later call tries again. Calling this before
   * setOwner dereferences a null fUniverse.
   */
  protected final synchronized HRepositoryFs2 wGetRepository() throws Exception {
    if (this.fRepository == null) {
      final IWService vService = this.fUniverse.hGetService(this.fCdServiceRepos);
      if (vService == null) {
        throw HLogMgr.hNewException("Le code du service de repository '" + this.fCdServiceRepos + "' défini dans l'espace source n'est pas déclaré.");
      } else if (!(vService instanceof IRepositoryHandler)) {
        throw HLogMgr.hNewException("Le code du service de repository '" + this.fCdServiceRepos + "' défini dans l'espace source n'est pas du type '"
            + IRepositoryHandler.class.getName() + "'.");
      }
      // The cast assumes the handler's repository is an HRepositoryFs2; any other type throws
      // ClassCastException.
      this.fRepository = (HRepositoryFs2) ((IRepositoryHandler) vService).getRepository();
    }
    return this.fRepository;
  }

  @Override
  protected final ISrcNodeLnk findChild(String pName) throws Exception {
    // An unknown code yields ISrcNodeLnk.NULL rather than an exception.
    final WspHandler vWsp = this.wGetRepository().wGetWspHandler(pName);
    if (vWsp != null) {
      // The Read check runs only when the flag is set and a user is bound to the current thread;
      // with no thread user, access goes ahead.
      if (this.fCheckUserWspRights) {
        IUser vUser = ThreadUser.getUser();
        if (vUser != null && !vWsp.checkRight(vUser, "Read")) {
          throw new NotAllowedException();
        }
      }
      ISrcNode vSrc = vWsp.getFolderGeneration();
      // When the generation node has an alternate file path, the child is rebuilt from that path
      // as a folder node; otherwise the workspace's own node is wrapped under the code.
      String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrc);
      if (vFilePath != null) {
        return xNewFolderGeneration(vFilePath, vWsp.fCode);
      } else {
        return new SrcNodeLnkFrontEndRestrictRights(vSrc, vWsp.fCode, 643).setNodeLnkParent(this);
      }
    }
    return ISrcNodeLnk.NULL;
  }

  /**
   * Le dossier de générations pPath, enfant pCode de cette racine : ses contenus sont ceux du
   * dossier sous l'uri "/pCode".
   */
  protected final ISrcNodeLnk xNewFolderGeneration(String pPath, String pCode) throws Exception {
    // Mounting the file node at "/" + pCode and then linking to that same uri hides the
    // multi-source server behind it. For example, code "w1" and path p give a server whose base
    // "/w1" maps to p, and a child named after that uri.
    SrcServerMultiSources vServer = new SrcServerMultiSources();
    vServer.setBase("/" + pCode, FsBasicFactory.newNodeFromPath(pPath));
    return new SrcNodeLnkFrontEndRestrictRights(vServer, "/" + pCode, 643).setNodeLnkParent(this);
  }

  protected final int wGetStatus() throws Exception {
    return 2;
  }

  @Override
  protected final String getOriginalSrcName() {
    return this.fNameFolder;
  }

  /**
   * Unlike findChild, this performs no rights check and always builds each child from the
   * workspace's fPathGeneration. Children are appended to the caller's list when one is given;
   * otherwise a new list sized to the workspace count is used.
   */
  public final List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) throws Exception {
    WspHandler[] vList = this.wGetRepository().wListPublicWsp();

    if (pListToAppend == null) {
      pListToAppend = new ArrayList<>(vList.length);
    }
    for (int i1 = 0; i1 < vList.length; i1++) {
      WspHandler vWsp = vList[i1];
      pListToAppend.add(xNewFolderGeneration(vWsp.fPathGeneration, vWsp.fCode));
    }
    return pListToAppend;
  }

  public final InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @SuppressWarnings("unchecked")
  public final List listChildrenNames(List pListToAppend, int pStatusChilds) throws Exception {
    if (pStatusChilds == 1) return Collections.EMPTY_LIST;

    List vList = new ArrayList();
    WspHandler[] vWspList = this.wGetRepository().wListPublicWsp();

    for (int i = 0; i < vWspList.length; i++) {
      final String vCodeWsp = vWspList[i].fCode;
      vList.add(vCodeWsp);
    }
    return vList;
  }

  public final long getLastModifWithChildren() throws Exception {
    return -1;
  }

  public final int getContentSize() throws Exception {
    return 0;
  }

  public final int getContentStatus() throws Exception {
    return 2;
  }

  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  public boolean createAsFile() throws Exception {
    return false;
  }

  public boolean createAsFolder() throws Exception {
    return false;
  }

  public boolean removeSrc() throws Exception {
    return false;
  }

  public Object getOwner() {
    return this.fUniverse;
  }

  public ISrcNode getStartSrcNode() {
    return this;
  }

  /**
   * The root is its own server, so lookups made through getSrcServer come back to this object.
   */
  public ISrcServer getSrcServer() throws Exception {
    return this;
  }

  public void publishDefinition(ContentHandler pHandler) throws SAXException {
    throw new SAXException("not implemented");
  }

  public void setOwner(Object pOwner) {
    // The cast means an owner that is not an IWUnivers throws ClassCastException here, not at the
    // first repository lookup.
    this.fUniverse = (IWUnivers) pOwner;
  }

}
