/*
 * Search dialog over a repository. "DialogSelectOne" and "Edit" only fetch the repository from the
 * service and pick a JSP page, while "Exec" parses the XML request in fParam1 with a pooled Xerces
 * reader whose content handler is an XRequest. XRequest builds an IHSearchItem from the request
 * tag and forwards the nested tags to that search's own SAX handler. Once the search has run,
 * XRequest becomes the result page itself, and its hExecute writes the items or an error as XML.
 * Parse or search failures are kept in fException for that error output.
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
import com.velvevo.s.fw.utils.HIntMap;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Dialogue qui permet de rechercher et de visualiser une liste de contenus.
 */
public class HSDialogSearch extends HSDialog {

   /**
    * Default action code returned by wGetDefaultCdAction; it shows the single-selection page.
    */
   public static final String CDACTION_DIALOG_SELECT_ONE = "DialogSelectOne";
   
    /** Lancer l'édition du résultat de la recherche. Param1 : La requête en XML */
    public static final String CDACTION_EDIT = "Edit";
    
    /** Lancer l'exécution de la recherche. Param1 : La requête en XML. */
    public static final String CDACTION_EXEC = "Exec";

    /**
     * Root tag of the request parsed by XRequest; tags outside it are ignored.
     */
    public static final String TAG_REQUEST = "request";
    public static final String TAG_REQUEST_ATT_WSP = "wsp"; // optionnel
    public static final String TAG_REQUEST_ATT_MAXLINES = "maxLines"; // optionnel, entier
    public static final String TAG_REQUEST_ATT_AFTERSPACE = "afterSpace"; // optionnel
    public static final String TAG_REQUEST_ATT_AFTERCODE = "afterCode"; // optionnel

    public static String sPageResultatEdit = "/serv/search_edit.jsp";
    public static String sPageResultatSelectOne = "/serv/search_selectone.jsp";
    
    /**
     * Shared pool of reusable SAX parsers, guarded by synchronizing on the list itself.
     */
    protected static ArrayList sPoolSaxParsers = new ArrayList();
    protected IHRepository fRepository = null;
    /**
     * Either a JSP path or, after Exec, the XRequest that writes the response.
     */
    protected Object fPageResult = sPageResultatSelectOne;
    /**
     * Cause of a failed Exec, which XRequest reads to fill the error details.
     */
    protected Throwable fException = null;
    
    public HSDialogSearch(WServiceSearch pService){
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
    
    protected final IHDialog xExecute() throws Exception{
        IHDialog vResult = this;
        String vCdAction = hGetCdAction();
        if (CDACTION_DIALOG_SELECT_ONE.equals(vCdAction)) {
           fRepository = ((WServiceSearch)fService).hGetRepository(this);
           fPageResult = sPageResultatSelectOne;
        }
        else if (CDACTION_EDIT.equals(vCdAction)) {
           fRepository = ((WServiceSearch)fService).hGetRepository(this);
           fPageResult = sPageResultatEdit;
        }
        else if (CDACTION_EXEC.equals(vCdAction)) {
            // The request object is both the SAX handler and the result page, so whatever the
            // parse sets is what the response shows.
            XRequest vRequest = new XRequest(this);
            fPageResult = vRequest;
            // The repository must be set before parsing, because XRequest's startElement reads it
            // through the dialog.
            fRepository = ((WServiceSearch)fService).hGetRepository(this);
            
            XMLReader vReader = xGetXmlReader();
            vReader.setContentHandler(vRequest);
            try {
               // The search runs only when parsing ends without an exception; on failure
               // fSearchResultSet stays null and the page writes the error XML. The paging values
               // come from the request tag's afterSpace and afterCode attributes.
               vReader.parse(new InputSource(new StringReader(fParam1)));
               vRequest.fSearchResultSet = vRequest.fSearch.hSearchItems((short)2, vRequest.fAfterSpace, vRequest.fAfterCode, null);
            }
            catch (SAXException e){
               // XRequest wraps its own failures in a SAXException, so the wrapped cause is kept
               // when present, else the SAXException itself.
               fException = e.getException();
               if (fException == null) fException = e;
            }
            catch (Throwable e){
               fException = e;
            }
            // Both catch blocks fall through to here, so the reader goes back to the pool after
            // success or after a caught failure.
            xFreeXmlReader(vReader);
        }
        else {
            vResult = super.xExecute();
        }
        return vResult;
    }

    /**
     * Takes the most recently returned parser, or builds a new one when the pool is empty; the
     * pool has no size limit.
     */
    protected static final XMLReader xGetXmlReader() throws Exception{
        synchronized (sPoolSaxParsers) {
            int vSize = sPoolSaxParsers.size();
            if (vSize > 0) {
                return (SAXParser)sPoolSaxParsers.remove(vSize - 1);
            } else {
                SAXParser vResult = new SAXParser();
                // New parsers neither validate nor load external DTDs, and the next two features
                // turn off external general and parameter entities.
                vResult.setFeature("http://xml.org/sax/features/validation", false);
                vResult.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Pas de résolution des entités externes
                vResult.setFeature("http://xml.org/sax/features/external-general-entities", false);
                vResult.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                return vResult;
            }
        }
    }
    
    /**
     * Resets the parser before pooling it; pReader must come from xGetXmlReader, because it is
     * cast to the Xerces SAXParser.
     */
    protected static final void xFreeXmlReader(XMLReader pReader) {
        synchronized (sPoolSaxParsers) {
            ((SAXParser)pReader).reset();
            sPoolSaxParsers.add(pReader);
        }
    }

    
    /*
     ****************************************************************************************************
     * Class XRequest. Récupère une description d'une requête.
     ****************************************************************************************************
     */
    public static class XRequest extends DefaultHandler implements IHPageResultatServlet {
        /**
         * Workspace named by the request's wsp attribute; null means the search and the item types
         * come from the whole repository.
         */
        protected IHWorkspace fWorkspace;
        /**
         * Search created from the request tag and then loaded through its own SAX handler.
         */
        protected IHSearchItem fSearch;
        /**
         * Paging position from afterSpace and afterCode: the search starts after that item, and
         * the output echoes it as previousItem.
         */
        protected String fAfterSpace;
        protected String fAfterCode;
        /**
         * Element depth inside the request tag: 0 before it, 1 once it is open, and one more for
         * each open nested tag; only a value above 0 forwards events to the search.
         */
        protected int fDepthInSearch;
        protected IHSearchResultSet fSearchResultSet;
        private final HSDialogSearch fDialog;
        
        public XRequest(HSDialogSearch pDialog){
            fDialog = pDialog;
            // Valeurs par défaut
            fWorkspace = null;
            fSearch = null;
            fAfterSpace = null;
            fAfterCode = null;
            fDepthInSearch = 0;
            fSearchResultSet = null;
        }
        
        public void characters (char[] pCh, int pStart, int pLength) throws SAXException {
            // Text is forwarded only inside the request, so text around it is dropped.
            if (fDepthInSearch > 0) fSearch.hGetSaxHandlerForLoad().characters(pCh, pStart, pLength);
         }
        /**
         * Trace for <request><a/></request>: the start of request sets 1, the start of a is
         * forwarded and gives 2, the end of a is forwarded and gives 1, and the end of request is
         * forwarded and gives 0.
         */
        public void endElement (String pNamespaceURI, String pLocalName, String pQName) throws SAXException{
            if (fDepthInSearch > 0) {
                fSearch.hGetSaxHandlerForLoad().endElement(pNamespaceURI, pLocalName, pQName);
                fDepthInSearch--;
            }
         }
        
        public void startElement (String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
            if (fDepthInSearch > 0) {
                fSearch.hGetSaxHandlerForLoad().startElement(pNamespaceURI, pLocalName, pQName, pAtts);
                fDepthInSearch++;
            }
            else {
                // Outside the request only its root tag is handled; any other tag there is
                // ignored.
                if (HSDialogSearch.TAG_REQUEST.equals(pLocalName)) {
                    try {
                        String vWspCd = pAtts.getValue(HSDialogSearch.TAG_REQUEST_ATT_WSP);
                        if (vWspCd != null) {
                            fWorkspace = fDialog.fRepository.hGetWorkspace(vWspCd, null);
                        }
                        // A workspace search is used when wsp names a workspace the repository
                        // finds, else a repository-wide search; the dialog's service is passed as
                        // the expression library.
                        if (fWorkspace != null) {
                            fSearch = fWorkspace.hCreateSearch((IHSearchExpLib)fDialog.fService);
                        }
                        else {
                            fSearch = fDialog.fRepository.hCreateSearch((IHSearchExpLib)fDialog.fService);
                        }
                        
                        String vVal = pAtts.getValue(HSDialogSearch.TAG_REQUEST_ATT_MAXLINES);
                        if (vVal != null) {
                            try {
                                // A maxLines that is not an integer, such as "ten", is ignored,
                                // and the search keeps its own limit.
                                fSearch.hSetMaxResults(Integer.parseInt(vVal));
                            }
                            catch (Exception e) {}
                        }
                        fAfterSpace = pAtts.getValue(HSDialogSearch.TAG_REQUEST_ATT_AFTERSPACE);
                        fAfterCode = pAtts.getValue(HSDialogSearch.TAG_REQUEST_ATT_AFTERCODE);
                        // From here on the nested tags describe the search and are forwarded.
                        fDepthInSearch = 1;
                    }
                    catch (Exception e) { throw new SAXException(e); }
                }
            }
         }
        
       /**
        * Writes the whole XML answer into a memory buffer first, so Content-Length can be set
        * before the bytes are copied to the response.
        */
       public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception{
           // Both headers mark the answer as not cacheable.
           pResponse.addHeader("Cache-Control", "no-cache");                           
           pResponse.addHeader("Expires", "0");
           // On récupère l'encoding
           String vEncoding = pRequest.getCharacterEncoding();
           // The response uses the request's character encoding, or UTF-8 when the request gives
           // none.
           if (vEncoding == null) vEncoding = "UTF-8";
           pResponse.setContentType("text/xml; charset="+vEncoding);
           HXmlWriterIO vXmlWriter = null;
           HBufferStream vBuf = new HBufferStream();
           try {
               Writer vWriter = new OutputStreamWriter(vBuf, vEncoding);
               vXmlWriter =new HXmlWriterIO(vWriter);
               vXmlWriter.hWriteHeaderXml(vEncoding);
               // A null result set means that parsing or the search failed, so the error branch is
               // written instead.
               if (fSearchResultSet != null) {
                  vXmlWriter.hWriteOpenTag("result");
                  // Echoes the paging position the request started after.
                  if (fAfterSpace != null){
                     vXmlWriter.hWriteStartTag("previousItem");
                     vXmlWriter.hWriteAttribut("sp", fAfterSpace);
                     vXmlWriter.hWriteAttribut("cd", fAfterCode);
                     vXmlWriter.hWriteEndEmptyTag();
                  }
                  // Maps each idSs number to its string. The first item of a type emits one "ss"
                  // element that describes it, and later items only refer to it. Example: items
                  // with idSs 5, 5, 7 give ss 5, it, it, ss 7, it.
                  HIntMap vSs = new HIntMap(12);
                  int vNb=0;
                  HItemDef vItemDef = null;
                  while (fSearchResultSet.hNext()) {
                     vItemDef = (HItemDef)fSearchResultSet.hGetCurrentItem();
                     String vIdSs = (String)vSs.hGetValueByKey(vItemDef.fIdSs);
                     if (vIdSs == null) {
                        vIdSs = Integer.toString(vItemDef.fIdSs);
                        vSs.hAdd(vItemDef.fIdSs, vIdSs);
                        vXmlWriter.hWriteStartTag("ss");
                        vXmlWriter.hWriteAttribut("idSs", vIdSs);                        
                        // The item type is looked up in the workspace when the request named one,
                        // else in the repository.
                        IHItemType vItemType = fWorkspace != null ? fWorkspace.hGetItemType(vItemDef.fIdSs) : fDialog.fRepository.hGetItemType(vItemDef.fIdSs);
                        if (vItemType != null){
                           vXmlWriter.hWriteAttribut("sp", vItemType.hGetSpace());
                           vXmlWriter.hWriteAttribut("cd", vItemType.hGetCode());
                           // multiStream is written only when the repository's content access
                           // reports that format as multi-stream.
                           if (fDialog.fRepository.hGetContentAccess().hIsMultiStream(vItemType.hGetContentFormat())){
                               vXmlWriter.hWriteAttribut("multiStream", "yes");
                           }
                           IHModulePres vModulePres = vItemType.hGetModulePres();
                           if (vModulePres != null) {
                               String vTitle = vModulePres.hGetTitleItemType();
                               if (vTitle != null) {
                                   vXmlWriter.hWriteAttribut("title", vTitle);
                               }
                               String vIcon = vModulePres.hGetIconUrlInIhm(null, null);
                               if (vIcon != null) {
                                   vXmlWriter.hWriteAttribut("icon", vIcon);
                               }
                           }
                        }
                        vXmlWriter.hWriteEndEmptyTag();
                     }
                     vXmlWriter.hWriteStartTag("it");
                     vXmlWriter.hWriteAttribut("sp", vItemDef.fSpace);
                     vXmlWriter.hWriteAttribut("cd", vItemDef.fCode);
                     vXmlWriter.hWriteAttribut("ss", vIdSs);
                     vXmlWriter.hWriteEndEmptyTag();
                     vNb++;
                  }
                  // When the count reaches the search's maximum, say 50 items for a limit of 50,
                  // the last item is written as the position for the next page; vItemDef is null
                  // when no row came back.
                  if (vNb >= fSearch.hGetMaxResults() && vItemDef != null){
                     vXmlWriter.hWriteStartTag("moreResults");
                     vXmlWriter.hWriteAttribut("afterSpace", vItemDef.fSpace);
                     vXmlWriter.hWriteAttribut("afterCode", vItemDef.fCode);
                     vXmlWriter.hWriteEndEmptyTag();
                  }
                  vXmlWriter.hWriteCloseTag("result");
               }
               else {
                  vXmlWriter.hWriteOpenTag("error");
                  vXmlWriter.hWriteOpenTag("message");
                  vXmlWriter.hWriteText("Une erreur est survenue lors de la recherche. Recommencez ultérieurement.");
                  vXmlWriter.hWriteCloseTag("message");
                  vXmlWriter.hWriteOpenTag("details");
                  // Details are filled only when Exec stored an exception, and the same message is
                  // also logged on the server.
                  if (fDialog.fException != null) {
                     IHLogMessage vMess = HLogMgr.hGetMessage(fDialog.fException);
                     vXmlWriter.hWriteText(vMess.hGetString());
                     // message Log sur le serveur
                     HLogMgr.hPublishMessage(vMess);
                  }
                  vXmlWriter.hWriteCloseTag("details");
                  vXmlWriter.hWriteCloseTag("error");
               }
               // Closing the writer flushes the encoded text into the buffer, so the length read
               // next is complete.
               vWriter.close();
               pResponse.setContentLength(vBuf.hGetLenght());
               vBuf.hWriteIn(pResponse.getOutputStream());
          }
           finally {
               // The result set and the buffer are closed even when writing fails.
               if (fSearchResultSet != null) fSearchResultSet.hCloseResultSet();
               vBuf.hClose();
           }
       }
    }
}
