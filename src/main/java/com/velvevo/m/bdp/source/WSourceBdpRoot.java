/*
 * Root of the source tree, acting at once as source system, server and start node, with the
 * universe as owner. Each child name is looked up as a workspace code in the repository of the
 * service named fCdServiceRepos. A known workspace becomes a WSourceBdpSpace child over its root
 * node. Listing nodes and publishing the definition throw, and listing names only answers type 1,
 * with an empty list.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.repos.IRepository;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class WSourceBdpRoot extends WSourceBdp implements ISrcSystem{

  protected String fCdServiceRepos = null;
  
  protected IWUnivers fUniverse = null;
  
  protected IRepository fRepository = null;

  protected String fNameFolder = null;
  
  public WSourceBdpRoot(String pNameFolding) {
    super(new XSourceBdpParams());
    // Null and empty names both end up as the same empty folder name.
    if (pNameFolding == null || pNameFolding.length() == 0) {
      pNameFolding = "";
    } 
    fNameFolder = pNameFolding;
  }
  
  /**
   * Needs setOwner and fCdServiceRepos set first, as the loader does. The checks give a clear
   * message for a missing or wrongly typed service, and the repository is then cached for later
   * calls.
   */
  protected final IRepository wGetRepository() throws Exception {
    if (fRepository == null) {
      IWService lService = fUniverse.hGetService(fCdServiceRepos);
      if (lService == null) {
        throw LogMgr.newException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas déclaré.");
      } else {
        if (!(lService instanceof WServiceRepos)) {
          throw LogMgr.newException("Le code du service de repository '"+fCdServiceRepos+"' défini dans l'espace source n'est pas du type '"+WServiceRepos.class.getName()+"'.");
        }
      }
      fRepository = ((WServiceRepos)lService).getRepository();
    }
    return fRepository;
  }
  
  @Override
  protected final ISrcNodeLnk findChild(String pName) throws Exception {
    IHWorkspace lWsp = wGetRepository().getWsp(pName, true);
    if (lWsp != null) {
      return new WSourceBdpSpace(fParams, lWsp, lWsp.findNodeByUri(""),pName).setNodeLnkParent(this);
    } else {
      // Unknown workspace names give the null link rather than an exception.
      return ISrcNodeLnk.NULL;
    }
  }

  protected final int wGetStatus() throws Exception {
    return 2;
  }

  @Override
  protected final String getOriginalSrcName(){
    return fNameFolder;
  }
  
  @Override
  public final List<ISrcNode> listChildrenNodes(List<ISrcNode> pNames) throws Exception {
    throw new Exception ("NOT IMPLEMENTED");
  }

  @Override
  public final InputStream newInputStream(boolean pCache) throws Exception {
    return null;
  }
  
  public final List listChildrenNames(List pNames, int pType) throws Exception {
    if (pType == 1) {
      return Collections.EMPTY_LIST;
    }
    throw new Exception ("NOT IMPLEMENTED");
  }
  
  @Override
  public final long getLastModifWithChildren() throws Exception {
    return -1L;
  }
  
  @Override
  public final int getContentSize() throws Exception {
    return 0;
  }

  @Override
  public final int getContentStatus() throws Exception {
    return 2;
  }

  
  public Object getOwner() {
    return fUniverse;
  }

  public void setOwner(Object pOwner) {
    // The owner must be an IWUnivers or the cast throws.
    fUniverse = (IWUnivers)pOwner;
  }
  
  public ISrcServer getSrcServer(){
    return this;
  }

  public ISrcNode getStartSrcNode() {
    return this;
  }
  
  public void publishDefinition(ContentHandler pHandler) throws SAXException {
    throw new SAXException ("not implemented");
  }

}
