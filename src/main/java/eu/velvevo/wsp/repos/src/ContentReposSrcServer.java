/*
 * Exposes a repository's workspaces as one source tree. The root is a folder listing workspace
 * codes, and each path "/<code>/<rest>" is resolved inside that workspace. The repository is
 * looked up lazily from the owner's services, using the code the loader stores in fCdServiceRepos,
 * so that field must be set before the first lookup. When the workspace item type offers a content
 * facet, a resolved node is replaced by that facet.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.m.bdp.facet.IFacet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcContentFolderBase;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.system.SrcSystemBase;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.ContentHandler;

public class ContentReposSrcServer extends SrcSystemBase implements ISrcServer {

  /** Le code du service de repository associé à cet espace-racine */
  protected String fCdServiceRepos  = null;

  /**
   * Filled on the first getRepository call and reused by every later call.
   */
  protected IRepository fRepository = null;

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {

    if (pUri.length() == 0) {

      // Only the root listing needs the provider; it is held in a final local so the anonymous
      // folder reads it on each listing.
      final IWspProvider vWspProvider = getRepository().getWspProvider();

      return new SrcContentFolderBase() {

        @Override
        public List<String> listChildrenNames(List<String> pList, int pFilter) throws Exception {
          // Codes are appended in provider iteration order to the caller's list, or to a new list
          // when none is given; pFilter is not consulted.
          if (pList == null) pList = new ArrayList<>();
          Iterator<IWspDefinition> vItWspDef = vWspProvider.iterator();
          while (vItWspDef.hasNext()) {
            IWspDefinition vWspDef = vItWspDef.next();
            pList.add(vWspDef.getWspCode());
          }
          return pList;
        }
      };
      
    } else {
      // The search starts at index 1, which skips the leading separator. "/abc/x/y" gives 4, the
      // code "abc" and the inner path "/x/y"; "/abc" gives -1, the code "abc" and the inner path
      // "".
      int vCutPos = pUri.indexOf('/', 1);
      String vCdWsp = vCutPos > 0 ? pUri.substring(1, vCutPos) : pUri.substring(1);
      
      IHWorkspace vWsp = getRepository().getWsp(vCdWsp, true);
      // An unknown workspace code yields ISrcNode.NULL instead of an exception.
      if (vWsp == null) return ISrcNode.NULL;
      ISrcNode vContentNode = vWsp.findNodeByUri(vCutPos < 0 ? "" : pUri.substring(vCutPos));
      // When the node's item type has a "contentFacet" module that is an IFacet, the caller
      // receives that facet of the node instead of the raw node.
      IHItemType vTypeWsp = (IHItemType) vContentNode.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
      if (vTypeWsp != null) {
        IHModule vModule = vTypeWsp.hGetModule("contentFacet");
        if (vModule != null && vModule instanceof IFacet) vContentNode = ((IFacet) vModule).getFacet((IWspSrc) vContentNode, null, null);
      }
      return vContentNode;
    }
  }

  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    return pAspectDef == ISrcServer.TYPE ? this : null;
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    return new SrcNodeFrontEnd(this, "");
  }

  @Override
  public void publishDefinition(ContentHandler pContentHandler) throws Exception {
    throw new Exception("publishDefinition() not implemented");
  }

  /**
   * Synchronized so that concurrent first calls resolve the service only once. The owner must be
   * an IWUnivers. It throws a logged exception when the code names no declared service, or names
   * one that is not a WServiceRepos.
   */
  protected synchronized IRepository getRepository() throws Exception {
    if (fRepository == null) {
      IWService vService = ((IWUnivers) fOwner).hGetService(fCdServiceRepos);
      if (vService == null) {
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas déclaré.");
      }
      if (!(vService instanceof WServiceRepos)) {
        throw LogMgr.newException("Le code du service de repository '" + fCdServiceRepos + "' défini dans l'espace source n'est pas du type '" + WServiceRepos.class.getName() + "'.");
      }
      return fRepository = ((IRepositoryHandler) vService).getRepository();
    }
    return fRepository;
  }
}
