/*
 * Writes the results of a Search action in one of three formats chosen by the format request
 * parameter: a JSON object of row URIs, a JSON object of column names plus arrays of row values,
 * or the bare count. The dialog supplies both the result iterator and the search request. The
 * request's result type picks the default format, and its column names set the column layout.
 * Other action codes produce no body.
 */
package eu.velvevo.uimoz.services;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.src.search.ISearchRequest;
import com.velvevo.src.search.ISearchResultRow;

import eu.velvevo.fw.syntax.json.JsonSerializer;
import eu.velvevo.uimoz.SenderHttpResponseBase;
import eu.velvevo.wsp.service.search.SvcSearchDialog;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SvcSearchSender extends SenderHttpResponseBase {

  public static final String PARAM_FORMAT = "format";
  
  public static final String FORMAT_JSONARRAYURIS = "jsonArrayUris";
  public static final String FORMAT_JSONARRAYCOLUMNS = "jsonArrayColumns";
  public static final String FORMAT_COUNT = "count";
  
  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcSearchDialog vDialog = (SvcSearchDialog) pDialog;
    String vCdAction = pDialog.hGetCdAction();
    if ("Search".equals(vCdAction)) {
      hSetContentType(pResp, "text/plain; charset=UTF-8");
      Iterator<ISearchResultRow> vResults = vDialog.getResults();
      String vFormat = pReq.getParameter(PARAM_FORMAT);
      // A missing or empty format falls back to the request's result type: a count request gives
      // count, and any other type gives jsonArrayColumns. An unknown explicit format throws after
      // the content type is already set.
      if (vFormat == null || vFormat.length() == 0) {
        vFormat = vDialog.getRequest().getResultType() == ISearchRequest.ResultType.count ? FORMAT_COUNT : FORMAT_JSONARRAYCOLUMNS;
      }
      if (vFormat.equals(FORMAT_JSONARRAYURIS)) builJsonArrayUri(pResp, vResults);
      else if (vFormat.equals(FORMAT_JSONARRAYCOLUMNS)) builJsonArrayColumns(pResp, vResults, vDialog);
      else if (vFormat.equals(FORMAT_COUNT)) builCount(pResp, vResults);
      else {
        throw new Exception("Format unknown : " + vFormat);
      }
    }
    
  }
  
  /**
   * Output shape: {"results":["uri1","uri2"]}. The iterator is consumed, so the results can be
   * written only once.
   */
  protected void builJsonArrayUri(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults) throws Exception {
    Writer vWriter = hGetWriterUTF8(pResp);
    try {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();    
      vJson.key("results");
      vJson.startArray();
      while (vResults.hasNext()) {
        ISearchResultRow vRow = vResults.next();
        vJson.valString(vRow.getRowUri());
      }
      vJson.endArray();
      vJson.endObject();  
    } finally {
      vWriter.close();
    }
  }
  
  /**
   * The column count is read once from the request, and each row writes exactly that many values
   * by index, so rows line up with the columns array; with columns a and b, a row gives [va,vb].
   */
  protected void builJsonArrayColumns(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults, SvcSearchDialog pDialog) throws Exception {
    List<String> vColumns = pDialog.getRequest().getColumnNames();
    int vCountCol = vColumns.size();
    // The UTF-8 writer is built here on the output stream rather than through hGetWriterUTF8;
    // closing it in finally also closes the response stream.
    Writer vWriter = new OutputStreamWriter(pResp.getOutputStream(), "UTF-8");
    try {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
  
      vJson.key("columns");
      vJson.startArray();
      for (String vString : vColumns) {
        vJson.valString(vString);
      }
      vJson.endArray();
  
      vJson.key("results");
      vJson.startArray();
      while (vResults.hasNext()) {
        ISearchResultRow vRow = vResults.next();
        vJson.startArray();
        for (int i = 0; i < vCountCol; i++) {
          vJson.val(vRow.getColumnValue(i));
        }
        vJson.endArray();
      }
      vJson.endArray();

      vJson.endObject();  
    } finally {
      vWriter.close();
    }
  }

  /**
   * Reads only the first row and writes its #count column as plain text with no JSON wrapping; for
   * example, a count of 42 sends the body 42.
   */
  protected void builCount(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults) throws Exception {
    ISearchResultRow vRow = vResults.next();
    Object vResult = vRow.getColumnValue("#count");
    pResp.getOutputStream().write(vResult.toString().getBytes());
  }

}
