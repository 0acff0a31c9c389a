/*
 * Exposes a repository's workspaces as one source tree. The root lists workspace codes, and each
 * path "/<code>/<rest>" is resolved in that workspace's generated source root. Paths are resolved
 * through the provider's workspace definitions, not through workspace items, and no facet
 * substitution is done. The start node is wrapped in a front end that restricts rights. The
 * repository is fetched lazily from the owner's services, using the fCdServiceRepos code set by
 * the loader.
 */
package eu.velvevo.wsp.repos.src;

import com.velvevo.m.bdp.service.repos.WServiceRepos;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcContentFolderBase;
import com.velvevo.src.helpers.util.SrcNodeFrontEndRestrictRights;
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

public class PubReposSrcServer extends SrcSystemBase implements ISrcServer {

  /** Le code du service de repository associé à cet espace-racine */
  protected String fCdServiceRepos  = null;

  protected IRepository fRepository = null;

  @Override
  public ISrcContent findContentByUri(String pUri) throws Exception {

    // The repository is resolved before branching, so a misconfigured service code fails even for
    // the root listing.
    final IWspProvider vWspProvider = getRepository().getWspProvider();
    if (pUri.length() == 0) {
      return new SrcContentFolderBase() {

        @Override
        public List<String> listChildrenNames(List<String> pList, int pFilter) throws Exception {
          // Codes go into the caller's list, or into a new one when it is null, in provider
          // iteration order.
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
      // Same split as the content server: "/abc/x/y" gives the code "abc" and the inner path
      // "/x/y", and "/abc" gives the inner path "".
      int vCutPos = pUri.indexOf('/', 1);
      String vCdWsp = vCutPos > 0 ? pUri.substring(1, vCutPos) : pUri.substring(1);
      IWspDefinition vWspDef = vWspProvider.getWspDefinition(vCdWsp);
      // A code the provider does not define yields ISrcNode.NULL.
      if (vWspDef == null) return ISrcNode.NULL;
      return vWspDef.getSrcRootGen().findNodeByUri(vCutPos < 0 ? "" : pUri.substring(vCutPos));
    }
  }

  @Override
  public Object getAspect(ISrcAspectDef pAspectDef) throws Exception {
    return pAspectDef == ISrcServer.TYPE ? this : null;
  }

  @Override
  public ISrcNode getStartSrcNode() throws Exception {
    // The start node is the root URI "" seen through the rights-restricting front end.
    return new SrcNodeFrontEndRestrictRights(this, "", 3);
  }

  @Override
  public void publishDefinition(ContentHandler pContentHandler) throws Exception {
    throw new Exception("publishDefinition() not implemented");
  }

  /**
   * Resolves the service once under the lock. It fails with a logged exception when the code is
   * undeclared or not a WServiceRepos, and the owner must be an IWUnivers.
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
