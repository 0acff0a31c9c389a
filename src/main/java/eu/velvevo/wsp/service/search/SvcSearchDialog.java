/*
 * Runs a search in one wsp. The reader stores the XML request as a String or an InputStream, and
 * xExecute parses it into fRequest and runs it from the node of the empty uri. The sender then
 * reads getRequest and getResults. Search is the default action; any other action goes to the base
 * dialog.
 */
package eu.velvevo.wsp.service.search;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.src.feature.search.SrcFeatureSearch;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

/**
 * Recherche dans le wsp dont le code est le paramètre (param). La requête est un document XML
 * (&lt;request&gt;&lt;select .../&gt;&lt;where&gt;...&lt;/where&gt;&lt;/request&gt;), donné en
 * paramètre ou dans le corps de la requête http.
 */
public class SvcSearchDialog extends HSDialog {

  public static final String CDACTION_SEARCH = "Search";

  public static String sSvcSearchReader = "SvcSearchReader";
  public static String sSvcSearchSender = "SvcSearchSender";

  /**
   * Holds either a String or an InputStream, as set by the two setters. While it is null, a search
   * throws "No search request."
   */
  protected Object fStreamRequest = null;

  protected ISearchRequest fRequest = null;

  /**
   * Rows of the last search; null until Search has run.
   */
  protected Iterator<ISearchResultRow> fResults = null;

  public SvcSearchDialog(SvcSearch pService) {
    super(pService);
  }

  public void setStreamRequest(String pRequest) {
    fStreamRequest = pRequest;
  }

  public void setStreamRequest(InputStream pRequest) {
    fStreamRequest = pRequest;
  }

  public ISearchRequest getRequest() {
    return fRequest;
  }

  public Iterator<ISearchResultRow> getResults() {
    return fResults;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    return sSvcSearchReader;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return sSvcSearchSender;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_SEARCH;
  }

  @Override
  protected IHDialog xExecute() throws Exception {
    if (!CDACTION_SEARCH.equals(hGetCdAction())) return super.xExecute();
    String vWspCode = hGetParam();
    IHWorkspace vWsp = ((SvcSearch) fService).getRepository(this).getWsp(vWspCode, true);
    // Unlike a kept error, these failures are thrown out of xExecute.
    if (vWsp == null) throw LogMgr.newException("Workspace '%s' unknown.", vWspCode);
    if (fStreamRequest == null) throw LogMgr.newException("No search request.");
    // A stream is decoded as UTF-8; a string is read as it is.
    Reader vReader = fStreamRequest instanceof String ? new StringReader((String) fStreamRequest) : new InputStreamReader((InputStream) fStreamRequest, "UTF-8");
    try {
      fRequest = SrcFeatureSearch.parseXmlRequest(vReader);
    } finally {
      vReader.close();
    }
    fResults = SrcFeatureSearch.executeSearch(fRequest, vWsp.findNodeByUri(""));
    return this;
  }

}
