package com.velvevo.src.feature.search;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchExecutor;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchRequestCompiled;
import com.velvevo.src.search.ISearchRequestEditable;
import com.velvevo.src.search.ISearchResultRow;
import com.velvevo.src.search.impl.RequestCompiled;
import com.velvevo.src.search.impl.RequestEditable;
import com.velvevo.src.search.impl.RequestSaxHandler;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Recherche de sources : construction d'une requête (par programme ou depuis son XML), compilation
 * sur une source avec les exécuteurs qu'elle propose ({@link ISearchAspect}) et l'exécuteur par
 * défaut, puis exécution.
 */
public class SrcFeatureSearch {

  /**
   * Aspect d'un dossier : Boolean.TRUE si les recherches ne doivent pas parcourir ses descendants.
   */
  public static final ISrcAspectDef<Boolean> SKIP_SCANNING_FOLDER_ASPECTTYPE = new SrcAspectDef<Boolean>(Boolean.class);

  /**
   * Each call returns a new, empty editable request.
   */
  public static ISearchRequestEditable newRequest() {
    return new RequestEditable();
  }

  /**
   * Lit une requête XML : &lt;request>&lt;select resultType="entries|count" max="n">&lt;column
   * name="..." dataKey="..."/>&lt;/select>&lt;where>expressions&lt;/where>&lt;/request>.
   */
  public static ISearchRequest parseXmlRequest(Reader pReader) throws Exception {
    RequestSaxHandler vHandler = new RequestSaxHandler();
    // The reader is borrowed from a shared pool. It is handed back in finally, even when parsing
    // throws, so it must not be kept.
    XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    try {
      // The handler is attached before parse so it receives the root element.
      vHandler.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(new InputSource(pReader));
    } finally {
      HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
    }
    // The request is built by the handler, so it stays available after the reader goes back to the
    // pool.
    return vHandler.getRequest();
  }

  /**
   * Ajoute à pListToAppend les exécuteurs que propose la source.
   */
  public static void listExecutors(ISrcServer pSrc, List<ISearchExecutor> pListToAppend) throws Exception {
    ISearchAspect vAspect = pSrc.getAspect(ISearchAspect.TYPE);
    if (vAspect != null) vAspect.listExecutors(pListToAppend);
  }

  /**
   * Compile la requête sur pSrcFrom : les expressions sont confiées aux exécuteurs de la source,
   * puis à l'exécuteur par défaut.
   */
  public static ISearchRequestCompiled compileRequest(ISearchRequest pRequest, ISrcServer pSrcFrom) throws Exception {
    List<ISearchExecutor> vExecutors = new ArrayList<ISearchExecutor>();
    // The source's executors are listed first so compile tries them before the default executor.
    listExecutors(pSrcFrom, vExecutors);
    RequestCompiled vRequest = new RequestCompiled(pRequest, pSrcFrom);
    vRequest.compile(pRequest, vExecutors);
    return vRequest;
  }

  /**
   * Compile la requête sur pSrcFrom et l'exécute dans un nouveau contexte.
   */
  public static Iterator<ISearchResultRow> executeSearch(ISearchRequest pRequest, ISrcServer pSrcFrom) throws Exception {
    // Passing a null context makes the execution use a new one.
    return compileRequest(pRequest, pSrcFrom).execute(null);
  }

  /**
   * @return true si le nœud fait partie des sources que sélectionne la requête compilée.
   */
  public static boolean executeMatch(ISrcNode pNode, ISearchRequestCompiled pRequest, ISearchContext pContext) throws Exception {
    String vUri = pNode.getSrcUri();
    // The early exit below relies on rows coming sorted by uri. With rows "a", "c" and node "b",
    // "c" > "b" returns false without reading further.
    Iterator<ISearchResultRow> vRows = pRequest.execute(pContext);
    while (vRows.hasNext()) {
      // String.compareTo orders by UTF-16 code units, so the rows must be sorted the same way.
      int vCompare = vRows.next().getRowUri().compareTo(vUri);
      if (vCompare == 0) return true;
      // Les lignes sont rangées dans l'ordre des uris : le nœud ne viendra plus.
      if (vCompare > 0) return false;
    }
    return false;
  }
}
