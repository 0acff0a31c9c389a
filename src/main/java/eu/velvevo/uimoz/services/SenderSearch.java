/*
 * Writes a search dialog's results to the HTTP response, only for the Search action, in one of
 * three formats picked by the format request parameter. It sets a plain-text UTF-8 content type,
 * takes the result iterator and hands it to the builder for the chosen format. The formats are a
 * JSON object with a results array of row URIs, a JSON object with column names and one array per
 * row, or the bare count.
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

public class SenderSearch extends SenderHttpResponseBase { 	
	
	static public final String PARAM_FORMAT = "format";
	static public final String FORMAT_JSONARRAYURIS = "jsonArrayUris";
	static public final String FORMAT_JSONARRAYCOLUMNS = "jsonArrayColumns";
	static public final String FORMAT_COUNT = "count";
	

	@Override
	public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
		
		SvcSearchDialog vDialog = (SvcSearchDialog)pDialog;
		String vCdAction = pDialog.hGetCdAction(); 
		if ("Search".equals(vCdAction)) {
			
			hSetContentType(pResp,  "text/plain; charset=UTF-8");
			Iterator<ISearchResultRow> vResults = vDialog.getResults();
			
			String vFormat = pReq.getParameter(PARAM_FORMAT);
			if(vFormat == null || vFormat.length() == 0) {
				// With a missing or empty format parameter, a count-type request defaults to count
				// and every other request to jsonArrayColumns; an unrecognised explicit value
				// throws.
				vFormat = (vDialog.getRequest().getResultType() == ISearchRequest.ResultType.count) ? FORMAT_COUNT : FORMAT_JSONARRAYCOLUMNS;
			}
			if(vFormat.equals(FORMAT_JSONARRAYURIS)) {
				builJsonArrayUri(pResp, vResults);
			} else if(vFormat.equals(FORMAT_JSONARRAYCOLUMNS)) {
				builJsonArrayColumns(pResp, vResults, vDialog);
			} else if(vFormat.equals(FORMAT_COUNT)) {
				builCount(pResp, vResults);
			} else {
				throw new Exception("Format unknown : "+vFormat);
			}
		}
	}

	protected void builJsonArrayUri(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults) throws Exception {
		JsonSerializer vJson = new JsonSerializer(hGetWriterUTF8(pResp));
		vJson.startObject();
		vJson.key("results");
		vJson.startArray();
		while(vResults.hasNext()) {
			ISearchResultRow vRow = vResults.next();
			vJson.valString(vRow.getRowUri());
		}
		vJson.endArray();
		vJson.endObject();
	}
	
	/**
	 * Produces an object holding a columns array and a results array with one inner array per row.
	 * Each row array takes exactly as many values as there are column names, read by index, and
	 * val picks the JSON type of each value. The writer is closed in finally even if serialisation
	 * fails.
	 */
	protected void builJsonArrayColumns(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults, SvcSearchDialog pDialog) throws Exception {
		List<String> vColumns = pDialog.getRequest().getColumnNames();
		int vCountCol = vColumns.size();
		Writer vWriter = new OutputStreamWriter(pResp.getOutputStream(), "UTF-8");
		try {
			JsonSerializer vJson = new JsonSerializer(vWriter);
			vJson.startObject();
			vJson.key("columns");
			vJson.startArray();
			for(String vString : vColumns) {
				vJson.valString(vString);
			}
			vJson.endArray();
			vJson.key("results");
			vJson.startArray();
			while(vResults.hasNext()) {
				ISearchResultRow vRow = vResults.next();
				vJson.startArray();
				for(int i=0; i<vCountCol; i++) {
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
	
	protected void builCount(HttpServletResponse pResp, Iterator<ISearchResultRow> vResults) throws Exception {
		// Reads only the first row and its #count column; an empty iterator makes next() throw
		// NoSuchElementException. The count is written as the raw bytes of its toString(), not
		// through a JSON writer.
		ISearchResultRow vRow = vResults.next();
		Object vResult = vRow.getColumnValue("#count");
		pResp.getOutputStream().write(vResult.toString().getBytes());
	}

	
}
