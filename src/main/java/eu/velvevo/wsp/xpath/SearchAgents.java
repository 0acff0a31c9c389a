/*
 * Runs a search request from an agent's source and returns, as an XPath node set, the principal
 * agent resolved for each result row, optionally along a given axis. When a cache id is passed,
 * the list is kept in a map buffer of the dialog's generation context and returned as is for later
 * calls with the same id. Each call is timed by a chrono, and a debug trace line is published when
 * both the chrono and the trace point are enabled.
 */
package eu.velvevo.wsp.xpath;

import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.util.HashMap;

import org.w3c.dom.Node;
import java.util.Iterator;

public class SearchAgents extends Search {
  /**
   * Name of the context buffer holding the cache map from cache id to node set; the map is created
   * on the first cached call.
   */
  public static final String GEN_CACHE_BUFFER_KEY = "sc.gen.eu.scenari.wsp.xpath.SearchAgents.cache";

  public static final ChronoPoint sChrono = ChronoMgr.register(SearchAgents.class.getName());
  public static final TracePoint sTrace = TraceMgr.register(SearchAgents.class.getName() + ".chrono");

  protected Expression fAxis = null;
  protected Expression fSearchCacheEntryUid = null;

  /**
   * Accepts 1 to 4 arguments; 0 or more than 4 throws.
   */
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if ((pArgNum != 0) && (pArgNum <= 4)) {
    } else {
      throw new WrongNumberArgsException("1, 2, 3 or 4");
    }
  }

  /**
   * Argument order is request, axis, source agent, cache id; fRequest and fFromAgent are fields
   * inherited from Search.
   */
  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fRequest = pArg;
    } else if (1 == pArgNum) {
      fAxis = pArg;
    } else if (2 == pArgNum) {
      fFromAgent = pArg;
    } else if (3 == pArgNum) {
      fSearchCacheEntryUid = pArg;
    } else {
      throw new WrongNumberArgsException("1, 2, 3 or 4");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The request is evaluated before the cache lookup, so it is computed even when the cached
    // list is returned.
    ISearchRequest vRequest = getRequest(pCtx);
    String vSearchCacheUid = fSearchCacheEntryUid != null ? fSearchCacheEntryUid.execute(pCtx).str() : null;
    boolean vUseCache = false;
    long vTime = sChrono.begin();
    try {
      IContext vGenContext = ((IDialog) wGetDialogFromCtx(pCtx)).getContext();
      ICtxAdapterAgtProvider vAgtProvider = (ICtxAdapterAgtProvider) vGenContext.getAdapted(ICtxAdapterAgtProvider.class);
      if (vSearchCacheUid != null) {
        // The map is created lazily, so contexts that never use a cache id carry no buffer.
        if (vGenContext.getBuffer(GEN_CACHE_BUFFER_KEY) == null) {
          vGenContext.putBuffer(GEN_CACHE_BUFFER_KEY, new HashMap<>());
        }
        NodeSet vCachedList = (NodeSet) vGenContext.getEntryBuffer(GEN_CACHE_BUFFER_KEY, vSearchCacheUid);
        if (vCachedList != null) {
          // Set before returning so the finally block logs a cache hit instead of the search
          // timing.
          vUseCache = true;
          return new XNodeSet(vCachedList);
        }
      }
      // With no third argument, wGetRefAgentDefault receives null and chooses the agent itself.
      IAgent vFromAgent = (IAgent) wGetRefAgentDefault(pCtx, fFromAgent != null ? fFromAgent.execute(pCtx) : null);
      // An already compiled request is used directly; otherwise it is compiled against the source
      // agent's source.
      ISearchRequestCompiled vReqCompiled = vRequest instanceof ISearchRequestCompiled ? (ISearchRequestCompiled) vRequest : SrcFeatureSearch.compileRequest(vRequest, vFromAgent.getSrc());
      Iterator<ISearchResultRow> vIt = vReqCompiled.executeSearch(vFromAgent.getSrc());
      String vAxis = fAxis != null ? fAxis.execute(pCtx).str() : null;
      NodeSet vListAgents = new NodeSet();
      while (vIt.hasNext()) {
        ISearchResultRow vRow = vIt.next();
        String vRefUri = SrcFeatureIds.getRefUri(vRow.getSrcNode());
        // Each hit's ref URI is resolved to a principal agent relative to the source agent and
        // axis; rows yielding no agent are skipped.
        IAgtPrincRef vAgtRef = vAgtProvider.resolveAgtPrincRefFromSrcPath(vRefUri, vFromAgent, null, vAxis);
        IAgent vResult = vAgtProvider.getAgtPrincByRef(vAgtRef, vGenContext);
        if (vResult != null) {
          vListAgents.addElement((Node) vResult);
        }
      }
      if (vSearchCacheUid != null) {
        // Even an empty list is cached, so a later call with the same id skips the search and
        // returns it.
        vGenContext.setEntryBuffer(GEN_CACHE_BUFFER_KEY, vSearchCacheUid, vListAgents);
      }
      return new XNodeSet(vListAgents);
    } finally {
      // The finally block runs on cache hits, normal returns and exceptions alike, so the chrono
      // is always ended.
      long vDuration = sChrono.end(vTime);
      // Si le chrono est activé, on le récupère
      if (sTrace.isEnabled() && sChrono.isEnabled()) {
        if (vUseCache) {
          sTrace.publishDebug("SearchAgent in cache [cacheId : %s]", vSearchCacheUid);
        } else {
          // A zero duration is printed as 0 instead of being formatted, and the request expression
          // is evaluated again only to build the message.
          sTrace.publishDebug("SearchAgent [%s][cacheId : %s] : %s", vDuration == 0 ? 0 : sChrono.computeResult().formatDuration(vDuration), vSearchCacheUid, fRequest.execute(pCtx).toString());
        }
      }
    }
  }
}
