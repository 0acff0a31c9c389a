/*
 * Search dialog of a search service. The select-one and edit actions only pick the repository and
 * a JSP page. The Exec action parses the XML request held in fParam1 with a pooled SAX parser: an
 * XRequest handler opens a search on a workspace or the whole repository and feeds the request's
 * inner elements to that search's own loader. The search is then run, and the XRequest becomes the
 * result page, writing the found items, or an error, as an XML response.
 */
package com.velvevo.m.bdp.service.search;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.item.HItemDef;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHSearchExpLib;
import com.velvevo.m.bdp.item.IHSearchItem;
import com.velvevo.m.bdp.item.IHSearchResultSet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.pres.IHModulePres;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.IHLogMessage;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HSDialogSearch extends HSDialog {

	public static final String TAG_REQUEST = "request";
	public static final String TAG_REQUEST_ATT_WSP = "wsp";
	public static final String TAG_REQUEST_ATT_MAXLINES = "maxLines";
	public static final String TAG_REQUEST_ATT_AFTERSPACE = "afterSpace";
	public static final String TAG_REQUEST_ATT_AFTERCODE = "afterCode";

	public static String sPageResultatEdit = "/serv/search_edit.jsp";
	public static String sPageResultatSelectOne = "/serv/search_selectone.jsp";

	/**
	 * Parsers reused across requests, shared by all threads through synchronisation on the list
	 * itself.
	 */
	protected static ArrayList sPoolSaxParsers = new ArrayList();

	public static final String CDACTION_EDIT = "Edit";
	public static final String CDACTION_EXEC = "Exec";
	public static final String CDACTION_DIALOG_SELECT_ONE = "DialogSelectOne";

	protected IHRepository fRepository = null;
	/**
	 * Either a JSP path or, after Exec, the XRequest that writes the response itself.
	 */
	protected Object fPageResult = sPageResultatSelectOne;
	/**
	 * Failure from parsing or searching, reported in the error response; it is set only when the
	 * Exec action fails.
	 */
	protected Throwable fException = null;

	public HSDialogSearch(WServiceSearch pService) {
		super(pService);
	}

	public final Object hGetPageResultat() {
		return fPageResult;
	}

	public final IHRepository hGetRepository() {
		return fRepository;
	}

	protected final String wGetDefaultCdAction() {
		return CDACTION_DIALOG_SELECT_ONE;
	}

	@Override
	protected final IHDialog xExecute() throws Exception {
		IHDialog lDialogSuite = this;
		String lCdAction = hGetCdAction();
		if (CDACTION_DIALOG_SELECT_ONE.equals(lCdAction)) {
			fRepository = ((WServiceSearch) fService).hGetRepository(this);
			fPageResult = sPageResultatSelectOne;
		} else if (CDACTION_EDIT.equals(lCdAction)) {
			fRepository = ((WServiceSearch) fService).hGetRepository(this);
			fPageResult = sPageResultatEdit;
		} else if (CDACTION_EXEC.equals(lCdAction)) {
			// The handler is the result page even if parsing fails, so the error branch of
			// hExecute reports the failure.
			XRequest lHandler = new XRequest();
			fPageResult = lHandler;
			fRepository = ((WServiceSearch) fService).hGetRepository(this);
			XMLReader lParser = xGetXmlReader();
			lParser.setContentHandler(lHandler);
			try {
				lParser.parse(new InputSource(new StringReader(fParam1)));
				// The result set is only set when parsing succeeds, so a null value later marks a
				// failure; paging starts after the item given by afterSpace and afterCode when
				// present.
				lHandler.fSearchResultSet = lHandler.fSearch.hSearchItems((short) 2, lHandler.fAfterSpace, lHandler.fAfterCode, null);
			} catch (SAXException e) {
				// A SAXException wrapping another exception, such as the one thrown in
				// XRequest.startElement, is unwrapped so the logged cause is the real one.
				fException = e.getException();
				if (fException == null) fException = e;
			} catch (Throwable e) {
				fException = e;
			}
			// Parse and search failures are all caught above, so once parsing starts the parser
			// always goes back to the pool.
			xFreeXmlReader(lParser);
		} else {
			lDialogSuite = super.xExecute();
		}
		return lDialogSuite;
	}

	/**
	 * Takes the most recently returned parser, or creates one when the pool is empty. Validation
	 * and the loading of external DTDs and entities are switched off only when a parser is
	 * created, since pooled parsers keep their settings.
	 */
	protected static final XMLReader xGetXmlReader() throws Exception {
		SAXParser lParser = null;
		synchronized (sPoolSaxParsers) {
			int lSize = sPoolSaxParsers.size();
			if (lSize > 0) {
				lParser = (SAXParser) sPoolSaxParsers.remove(lSize - 1);
			} else {
				lParser = new SAXParser();
				lParser.setFeature("http://xml.org/sax/features/validation", false);
				lParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				lParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				lParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
		}
		return lParser;
	}

	protected static final void xFreeXmlReader(XMLReader pParser) {
		synchronized (sPoolSaxParsers) {
			((SAXParser) pParser).reset();
			sPoolSaxParsers.add(pParser);
		}
	}

	/**
	 * SAX handler for the Exec request and, after the search has run, the servlet page that writes
	 * its results.
	 */
	public class XRequest extends DefaultHandler implements IHPageResultatServlet {

		protected IHWorkspace fWorkspace = null;
		protected IHSearchItem fSearch = null;
		protected String fAfterSpace = null;
		protected String fAfterCode = null;
		/**
		 * Nesting depth inside the request element: 0 outside it, 1 right after its start tag,
		 * plus one per open inner element.
		 */
		protected int fDepthInSearch = 0;
		protected IHSearchResultSet fSearchResultSet = null;

		/************************************************************************************/
		/************************* SaxHandler ***********************************************/
		@Override
		public void characters(char[] pChars, int pStart, int pLength) throws SAXException {
			// Text is forwarded to the search's loader only inside the request element.
			if (fDepthInSearch > 0) {
				fSearch.hGetSaxHandlerForLoad().characters(pChars, pStart, pLength);
			}
		}

		@Override
		public void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
			// Trace: request start sets 1, an inner start raises it to 2, its end lowers it to 1,
			// and the request's own end tag is forwarded too and brings it back to 0.
			if (fDepthInSearch > 0) {
				fSearch.hGetSaxHandlerForLoad().endElement(pNamespaceURI, pLocalName, pQName);
				fDepthInSearch--;
			}
		}

		@Override
		public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAttrs) throws SAXException {
			if (fDepthInSearch > 0) {
				fSearch.hGetSaxHandlerForLoad().startElement(pNamespaceURI, pLocalName, pQName, pAttrs);
				fDepthInSearch++;
			} else {
				// At depth 0 only a request element starts a search; any other element is ignored.
				if (TAG_REQUEST.equals(pLocalName)) {
					try {
						String lIdWorkspace = pAttrs.getValue(TAG_REQUEST_ATT_WSP);
						if (lIdWorkspace != null) {
							fWorkspace = fRepository.hGetWorkspace(lIdWorkspace, false);
						}
						// Without a wsp attribute, or when the workspace is not found, the search
						// covers the whole repository.
						if (fWorkspace != null) {
							fSearch = fWorkspace.hCreateSearch((IHSearchExpLib) fService);
						} else {
							fSearch = fRepository.hCreateSearch((IHSearchExpLib) fService);
						}
						String lMaxLines = pAttrs.getValue(TAG_REQUEST_ATT_MAXLINES);
						if (lMaxLines != null) {
							try {
								// A maxLines value that does not parse is ignored, leaving the
								// search's default maximum.
								fSearch.hSetMaxResults(Integer.parseInt(lMaxLines));
							} catch (Exception ee) {}
						}
						fAfterSpace = pAttrs.getValue(TAG_REQUEST_ATT_AFTERSPACE);
						fAfterCode = pAttrs.getValue(TAG_REQUEST_ATT_AFTERCODE);
						fDepthInSearch = 1;
					} catch (Exception e) {
						// Wrapped so it can cross the SAX interface; xExecute unwraps it again.
						throw new SAXException(e);
					}
				}
			}
		}

		/***********************************************************************************************/
		/*************************** IHPageResultatServlet *********************************************/
		public void hExecute(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
			// The response must not be cached, because each request returns fresh results.
			pResp.addHeader("Cache-Control", "no-cache");
			pResp.addHeader("Expires", "0");
			String lCharset = pReq.getCharacterEncoding();
			// The response uses the request's charset, or UTF-8 if the request gives none.
			if (lCharset == null) lCharset = "UTF-8";
			pResp.setContentType("text/xml; charset=" + lCharset);
			// Output is buffered so the content length can be set before anything is sent.
			HBufferStream lContent = new HBufferStream();
			try {
				Writer lWriter = new OutputStreamWriter(lContent, lCharset);
				HXmlWriterIO lHandler = new HXmlWriterIO(lWriter);
				lHandler.hWriteHeaderXml(lCharset);
				if (fSearchResultSet != null) {
					lHandler.hWriteOpenTag("result");
					if (fAfterSpace != null) {
						lHandler.hWriteStartTag("previousItem");
						lHandler.hWriteAttribut("sp", fAfterSpace);
						lHandler.hWriteAttribut("cd", fAfterCode);
						lHandler.hWriteEndEmptyTag();
					}
					// Maps each item type URI to the id used in the ss attribute of items. The id
					// is the URI itself, so each type gets one ss element, written just before its
					// first item.
					HashMap<String, String> lSsTransco = new HashMap<>(12);
					int lCpResults = 0;
					HItemDef lItem = null;
					while (fSearchResultSet.hNext()) {
						lCpResults++;
						lItem = (HItemDef) fSearchResultSet.hGetCurrentItem();
						String lIdSs = lSsTransco.get(lItem.fUriSs);
						if (lIdSs == null) {
							lIdSs = lItem.fUriSs;
							lSsTransco.put(lItem.fUriSs, lIdSs);
							lHandler.hWriteStartTag("ss");
							lHandler.hWriteAttribut("idSs", lIdSs);
							IHItemType lTypeItem;
							if (fWorkspace != null) {
								lTypeItem = fWorkspace.hGetItemType(lItem.fUriSs);
							} else {
								lTypeItem = fRepository.hGetItemType(lItem.fUriSs);
							}
							if (lTypeItem != null) {
								lHandler.hWriteAttribut("sp", lTypeItem.hGetSpace());
								lHandler.hWriteAttribut("cd", lTypeItem.hGetCode());
								// A content status of 2 is shown as multiStream="yes".
								if (lTypeItem.hGetContentStatus() == 2) {
									lHandler.hWriteAttribut("multiStream", "yes");
								}
								IHModulePres lModulePres = lTypeItem.hGetModulePres();
								if (lModulePres != null) {
									String lTitle = lModulePres.hGetTitleItemType();
									if (lTitle != null) lHandler.hWriteAttribut("title", lTitle);
									String lIcon = lModulePres.hGetIconUrlInIhm(null, null);
									if (lIcon != null) lHandler.hWriteAttribut("icon", lIcon);
								}
							}
							lHandler.hWriteEndEmptyTag();
						}
						lHandler.hWriteStartTag("it");
						lHandler.hWriteAttribut("sp", lItem.hGetSpace());
						lHandler.hWriteAttribut("cd", lItem.hGetCode());
						lHandler.hWriteAttribut("ss", lIdSs);
						lHandler.hWriteEndEmptyTag();
					}
					// Reaching the maximum means more results may follow. For example, with a
					// maximum of 50 and 50 items read, the 50th item's space and code are written
					// so the next request can pass them as afterSpace and afterCode.
					if (lCpResults >= fSearch.hGetMaxResults()) {
						lHandler.hWriteStartTag("moreResults");
						lHandler.hWriteAttribut("afterSpace", lItem.hGetSpace());
						lHandler.hWriteAttribut("afterCode", lItem.hGetCode());
						lHandler.hWriteEndEmptyTag();
					}
					lHandler.hWriteCloseTag("result");
				} else {
					// A null result set means parsing or searching failed in xExecute.
					lHandler.hWriteOpenTag("error");
					lHandler.hWriteOpenTag("message");
					lHandler.hWriteText("Une erreur est survenue lors de la recherche. Recommencez ultérieurement.");
					lHandler.hWriteCloseTag("message");
					lHandler.hWriteOpenTag("details");
					if (fException != null) {
						// The same message goes into the response details and into the log.
						IHLogMessage lLogEntry = HLogMgr.hGetMessage(fException);
						lHandler.hWriteText(lLogEntry.hGetString());
						HLogMgr.hPublishMessage(lLogEntry);
					}
					lHandler.hWriteCloseTag("details");
					lHandler.hWriteCloseTag("error");
				}
				lWriter.close();
				pResp.setContentLength(lContent.hGetLenght());
				lContent.hWriteIn(pResp.getOutputStream());
			} finally {
				// The result set and the buffer are released even when writing the response fails.
				if (fSearchResultSet != null) fSearchResultSet.hCloseResultSet();
				lContent.hClose();
			}
		}

	}
}
