package eu.velvevo.wsp.xpath;

import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.core.agt.IAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * search(request, fromAgent?) : exécute une requête de recherche depuis la source d'un agent et
 * retourne la liste des sources trouvées (ISrcNode), dans l'ordre des lignes du résultat.
 * <br>La requête est soit un objet ISearchRequest (compilé ou non), soit son XML
 * (&lt;request>&lt;where>...&lt;/where>&lt;/request>). Le second argument est l'agent de départ
 * (par défaut l'agent du contexte) ou directement la source de départ.
 */
public class Search extends ZXPath {

  protected Expression fRequest = null;

  protected Expression fFromAgent = null;

  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts search(request) or search(request, fromAgent). Any other argument count is rejected
    // when the expression is parsed.
    if (pArgNum != 1 && pArgNum != 2) {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    // Argument 0 is the request. Argument 1 is the start agent or the start source.
    if (0 == pArgNum) {
      fRequest = pArg;
    } else if (1 == pArgNum) {
      fFromAgent = pArg;
    } else {
      throw new WrongNumberArgsException("1 or 2");
    }
  }

  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    // Keeps the row order of the result. A search with no rows yields an empty list.
    List<ISrcNode> vResult = new ArrayList<>();
    Iterator<ISearchResultRow> vIt = xExecuteSearch(pCtx);
    while (vIt.hasNext()) {
      vResult.add(vIt.next().getSrcNode());
    }
    return new XObject(vResult);
  }

  /**
   * Requête du premier argument : l'objet ISearchRequest qu'il porte, sinon son XML lu par
   * {@link SrcFeatureSearch#parseXmlRequest(java.io.Reader)}.
   */
  protected ISearchRequest getRequest(XPathContext pCtx) throws Exception {
    XObject vRequest = fRequest.execute(pCtx);
    Object vObj = vRequest.object();
    // A request object passes through as is. Any other value is read as request XML from its
    // string value.
    if (vObj instanceof ISearchRequest) return (ISearchRequest) vObj;
    return SrcFeatureSearch.parseXmlRequest(new StringReader(vRequest.str()));
  }

  /**
   * Source de départ de la recherche : la source passée en second argument, sinon celle de l'agent
   * désigné par cet argument ou, à défaut, de l'agent du contexte.
   */
  protected ISrcNode xGetSrcFrom(XPathContext pCtx) throws Exception {
    XObject vFrom = fFromAgent != null ? fFromAgent.execute(pCtx) : null;
    // A source given directly wins. Otherwise the value, which may be null, goes to the default
    // agent lookup, whose result must be an IAgent.
    if (vFrom != null && vFrom.object() instanceof ISrcNode) return (ISrcNode) vFrom.object();
    return ((IAgent) wGetRefAgentDefault(pCtx, vFrom)).getSrc();
  }

  /**
   * Compile la requête (si elle ne l'est pas déjà) et l'exécute depuis la source de départ.
   */
  protected Iterator<ISearchResultRow> xExecuteSearch(XPathContext pCtx) throws Exception {
    // The request is evaluated before the start source. A request that is not yet compiled is
    // compiled against that same source.
    ISearchRequest vRequest = getRequest(pCtx);
    ISrcNode vFrom = xGetSrcFrom(pCtx);
    ISearchRequestCompiled vReqCompiled = vRequest instanceof ISearchRequestCompiled ? (ISearchRequestCompiled) vRequest : SrcFeatureSearch.compileRequest(vRequest, vFrom);
    return vReqCompiled.executeSearch(vFrom);
  }

  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append(xGetFunctionName()).append('(');
    fRequest.serialize(pOut);
    // The second argument is written only when given, so the one-argument form serializes back
    // with one argument.
    if (fFromAgent != null) {
      pOut.append(',');
      fFromAgent.serialize(pOut);
    }
    pOut.append(')');
  }

  /** Nom de la fonction, celui sous lequel InitXPathFunctions l'installe. */
  protected String xGetFunctionName() {
    // Subclasses override this so that serialize writes their own function name.
    return "search";
  }
}
