/*
 * Turns an incoming servlet request into the parameters of a WebDAV dialog. It picks the action
 * code from the HTTP method, or from form fields for browser-style requests, and fills the depth,
 * destination, overwrite flag, resource path and content. initDialogFromServlet is the entry
 * point: it sets the action itself for WebDAV methods, or hands off to wInitFromServletHttp, which
 * reads multipart parts or plain parameters. A PROPFIND body is parsed with a pooled SAX reader
 * and the inner handler, which can narrow the action and store the requested properties in
 * fContent. The dialog then reads the public fields, and hExtractDestPath makes the destination
 * relative to a root.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @see HInitParams
 */
public class HInitParamsWebdav extends HInitParams {

   /**
    * Le nom des champs utilisés dans la requête côté client
    */
   public static final String PARAMNAME_DEPTH = "Depth";
   /**
    * Depth and Overwrite are read both as WebDAV headers and as form fields. PathRes and PathDest
    * come only from parameters or multipart fields, and Content comes only from a multipart field.
    */
   public static final String PARAMNAME_OVERWRITE = "Overwrite";
   public static final String PARAMNAME_PATHRES = "PathRes";
   public static final String PARAMNAME_PATHDEST = "PathDest";
   public static final String PARAMNAME_CONTENT = "Content";

   // Déclaration de la trace
   public static TracePoint sTrace = TraceMgr.register(HInitParamsWebdav.class.getName(), "Trace toutes les requêtes à un dialogue de type WebDav.");

   /**
    * Request state filled by initDialogFromServlet and read by the dialog. fProtocolDav becomes
    * false for browser user agents and for form-style requests. fDepth is 100 whenever no accepted
    * 0 or 1 applies. fContent holds either a body stream (PUT or a multipart Content part) or a
    * list of property triples (PROPFIND with prop).
    */
   public String fPathRessource = null;
   public boolean fProtocolDav = true;
   public int fDepth = 100;
   public String fDestination = null;
   public boolean fOverwrite = false;
   public Object fContent = null;

   /**
    * Nous indiquons de considérer que la méthode initDialogFromServlet est entièrement gérée.
    */
   @Override
   public boolean isInitFromServletFullyHandled(){
      return true;
   }

   @Override
   public void initDialogFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pPathRessource) throws Exception {
      // The trace prints the request first, before any branch below reads its parameters or body.
      if (sTrace.isEnabled()) xLogRequeteClient(pRequest);
      String lUserAgent = pRequest.getHeader("user-agent");
      // Any user agent containing "Mozilla" is treated as a browser. The branches below still set
      // the action as they would for a WebDAV client, but getDialogResult will later pick the
      // non-DAV page for most actions.
      if (lUserAgent != null && lUserAgent.indexOf("Mozilla") >= 0) fProtocolDav = false;

      fPathRessource = pPathRessource;
      String lMethod = pRequest.getMethod();
      // POST is always form-style. GET and HEAD are form-style only when there is a query string:
      // GET /res?cdaction=Download goes through wInitFromServletHttp, while a bare GET /res maps
      // straight to the GET action.
      if (lMethod.equals("POST")) {
         fProtocolDav = false;
         wInitFromServletHttp(pDialog, pRequest);
      } else if (lMethod.equals("GET")) {
         if (pRequest.getQueryString() != null) {
            fProtocolDav = false;
            wInitFromServletHttp(pDialog, pRequest);
         } else {
            pDialog.hSetCdAction(HSDialogWebdav.CDACTION_GET);
         }
      } else if (lMethod.equals("HEAD")) {
         if (pRequest.getQueryString() != null) {
            fProtocolDav = false;
            wInitFromServletHttp(pDialog, pRequest);
         } else {
            pDialog.hSetCdAction(HSDialogWebdav.CDACTION_HEAD);
         }
      } else if (lMethod.equals("PROPFIND")) {
         // PROPFIND starts as a request for all properties, and a body may narrow it to names or
         // to a filtered list through XPropFindSaxHandler.
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_ALL);
         wSetDepth(pRequest.getHeader(HInitParamsWebdav.PARAMNAME_DEPTH), "PROPFIND");
         // Only a positive declared length triggers parsing. An unknown length (-1) or an empty
         // body keeps PROPFIND_ALL.
         if (pRequest.getContentLength() > 0) {
            XMLReader lReader = xGetXmlReader();
            // A malformed body keeps whatever action and list the handler had set up to the point
            // of failure, and the reader still goes back to the pool.
            try {
               lReader.setContentHandler(new XPropFindSaxHandler(pDialog));
               // Lance l'analyse.
               lReader.parse(new InputSource(pRequest.getInputStream()));
            } catch (Exception e) { // les erreurs d'analyse sont ignorées
            } finally {
               xFreeXmlReader(lReader);
            }
         }
      } else if (lMethod.equals("PROPPATCH")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPPATCH);
      } else if (lMethod.equals("MKCOL")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_MKCOL);
      } else if (lMethod.equals("COPY")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_COPY);
         // COPY reads Depth, where only "0" changes the default of 100. MOVE below does not read
         // Depth, so fDepth keeps its current value.
         wSetDepth(pRequest.getHeader(HInitParamsWebdav.PARAMNAME_DEPTH), "COPY");
         wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
         wSetOverwrite(pRequest.getHeader(HInitParamsWebdav.PARAMNAME_OVERWRITE));
      } else if (lMethod.equals("MOVE")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_MOVE);
         wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
         wSetOverwrite(pRequest.getHeader(HInitParamsWebdav.PARAMNAME_OVERWRITE));
      } else if (lMethod.equals("DELETE")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_DELETE);
      } else if (lMethod.equals("OPTIONS")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_OPTIONS);
      } else if (lMethod.equals("LOCK")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_LOCK);
      } else if (lMethod.equals("UNLOCK")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_UNLOCK);
      } else if (lMethod.equals("PUT")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PUT);
         // A missing Overwrite header means overwrite for PUT. The body stream is stored unread,
         // so the handler consumes it.
         wSetOverwriteForPut(pRequest.getHeader(HInitParamsWebdav.PARAMNAME_OVERWRITE));
         fContent = pRequest.getInputStream();
      } else if (lMethod.equals("TRACE")) {
         pDialog.hSetCdAction(HSDialogWebdav.CDACTION_TRACE);
      } else {// méthodes non gérées
         // Unlisted methods are handled like a form-style request, but fProtocolDav is not cleared
         // here, so a WebDAV client keeps DAV mode.
         wInitFromServletHttp(pDialog, pRequest);
      }
   }

   /**
    * Reads the action and its values for a browser-style request, from multipart parts when the
    * body is multipart and from request parameters otherwise.
    */
   protected void wInitFromServletHttp(IHDialog pDialog, HttpServletRequest pRequest) throws Exception {
      if (FileUploadBase.isMultipartContent(pRequest)) {
         @SuppressWarnings("unchecked")
         List<FileItem> lFileItems = new DiskFileUpload().parseRequest(pRequest);
         // Parts are handled in the order they arrive, and unknown field names are ignored. The
         // Overwrite rule therefore depends on whether a cdaction part equal to PUT came earlier;
         // if Overwrite comes first, the COPY/MOVE rule applies. Unlike the plain branch, no GET
         // default is set when cdaction is absent.
         for (int i = 0; i < lFileItems.size(); i++) {
            FileItem lFileItem = lFileItems.get(i);
            String lFieldName = lFileItem.getFieldName();
            // PathRes overrides the servlet path only when present. Content keeps the part's
            // stream, not its text, and cdaction is interned for the reference comparisons in
            // HSDialogWebdav.
            if (HInitParamsWebdav.PARAMNAME_PATHRES.equals(lFieldName)) fPathRessource = lFileItem.getString();
            else if (HInitParamsWebdav.PARAMNAME_CONTENT.equals(lFieldName)) fContent = lFileItem.getInputStream();
            else if ("cdaction".equals(lFieldName)) pDialog.hSetCdAction(lFileItem.getString().intern());
            else if ("param".equals(lFieldName)) pDialog.hSetParam(lFileItem.getString());
            else if (HInitParamsWebdav.PARAMNAME_DEPTH.equals(lFieldName)) {
               // Only exactly "0" or "1" is accepted. Any other text, such as "infinity", gives
               // 100.
               String lValue = lFileItem.getString();
               if ("1".equals(lValue)) fDepth = 1;
               else if ("0".equals(lValue)) fDepth = 0;
               else fDepth = 100;
            } else if (HInitParamsWebdav.PARAMNAME_OVERWRITE.equals(lFieldName)) {
               if (pDialog.hGetCdAction() == HSDialogWebdav.CDACTION_PUT) wSetOverwriteForPut(lFileItem.getString());
               else wSetOverwrite(lFileItem.getString());
            } else if (HInitParamsWebdav.PARAMNAME_PATHDEST.equals(lFieldName)) fDestination = lFileItem.getString();
         }
      } else {
         // Without a cdaction parameter the action defaults to GET. intern() makes a supplied
         // value identical to the CDACTION constants, which HSDialogWebdav compares by reference.
         String action = pRequest.getParameter("cdaction");
         if (action != null) action = action.intern();
         else action = HSDialogWebdav.CDACTION_GET;
         pDialog.hSetCdAction(action);

         // A missing param is passed on as null.
         String lParam = pRequest.getParameter("param");
         pDialog.hSetParam(lParam);

         // A missing Depth parameter, like any value other than "0" or "1", resets fDepth to 100.
         String lValue = pRequest.getParameter(HInitParamsWebdav.PARAMNAME_DEPTH);
         if ("1".equals(lValue)) fDepth = 1;
         else if ("0".equals(lValue)) fDepth = 0;
         else fDepth = 100;

         // PathRes replaces the path only when given, whereas PathDest always overwrites
         // fDestination and becomes null when absent.
         lValue = pRequest.getParameter(HInitParamsWebdav.PARAMNAME_PATHRES);
         if (lValue != null) fPathRessource = lValue;
         fDestination = pRequest.getParameter(HInitParamsWebdav.PARAMNAME_PATHDEST);
         // Only the PUT action takes the body as content and treats a missing Overwrite as true.
         // Every other action treats it as false.
         if (action.equals(HSDialogWebdav.CDACTION_PUT)) {
            wSetOverwriteForPut(pRequest.getParameter(HInitParamsWebdav.PARAMNAME_OVERWRITE));
            fContent = pRequest.getInputStream();
         } else wSetOverwrite(pRequest.getParameter(HInitParamsWebdav.PARAMNAME_OVERWRITE));
      }
   }

   /**
    * Starts from 100 and lowers it only for "0", or for "1" when the method is PROPFIND. For
    * example, COPY with Depth 1 gives 100. pMethod is compared by reference, which matches because
    * both callers pass the literal itself.
    */
   protected void wSetDepth(String pValue, String pMethod) throws Exception {
      fDepth = 100;
      if (pValue != null) {
         if (pValue.equals("0")) fDepth = 0;
         else if (pMethod == "PROPFIND" && pValue.equals("1")) fDepth = 1;
      }
   }

   protected void wSetDestination(String pValue, String pCharEncoding) throws Exception {
      // A missing Destination header leaves fDestination null and skips decoding.
      fDestination = pValue;
      // Decoding runs only if a '%' or '+' is present. A literal '+' is kept as is, so
      // "a%20b+c" becomes "a b+c". It falls back to UTF-8 when the request declares no encoding.
      if (fDestination != null && (fDestination.indexOf('%') >= 0 || fDestination.indexOf('+') >= 0)) {
         fDestination = URLDecoder.decode(fDestination.replace("+", "%2B"), pCharEncoding != null ? pCharEncoding : "UTF-8");
      }
   }

   protected void wSetOverwrite(String pValue) throws Exception {
      // Only "T", in either case, sets overwrite. A missing value, "F" or any other text gives
      // false.
      if ("T".equalsIgnoreCase(pValue)) fOverwrite = true;
      else fOverwrite = false;
   }

   /**
    * Only "F", in either case, refuses overwrite. For example, no header gives true and "f" gives
    * false.
    */
   protected void wSetOverwriteForPut(String pValue) throws Exception {
      // Avec le put le comportement par défaut est de remplacer si existe, c'est donc l'inverse par rapport à COPY et MOVE
      if ("F".equalsIgnoreCase(pValue)) fOverwrite = false;
      else fOverwrite = true;
   }

   /**
    * Retourne un XmlReader dans le pool des XmlReader.
    */
   protected static final XMLReader xGetXmlReader() throws Exception {
      // Each reader obtained here must be returned through xFreeXmlReader, as
      // initDialogFromServlet does in its finally block.
      return HPoolXmlReader.hGet().hGetXmlReader(true, false);
   }

   /**
    * Libère un XmlReader dans le pool des XmlReader.
    */
   protected static final void xFreeXmlReader(XMLReader pReader) {
      HPoolXmlReader.hGet().hFreeXmlReader(pReader);
   }

   /**
    * Log de la requête reçue par le client d'un dialogue WebDAV. <br>
    * Cette méthode n'est exécutée que si la trace {@link #sTrace} est active. Dans ce cas la trace est affichée en sortie standard. <br>
    * Les logs affichés sont précédés d'une ligne d'étoiles afin de les repérer plus facilement.
    * @param pRequest La requête à logger.
    */
   @SuppressWarnings("unchecked")
   protected void xLogRequeteClient(HttpServletRequest pRequest) {
      System.out.println("***************************************************");
      System.out.println("Requete");
      System.out.println("");
      System.out.println("Encoding : " + pRequest.getCharacterEncoding());
      System.out.println("Length : " + pRequest.getContentLength());
      System.out.println("Type : " + pRequest.getContentType());

      System.out.println();
      System.out.println("Parameters");
      // Each parameter prints all its values followed by commas, e.g. "a : 1, 2, " for a=1&a=2.
      Enumeration lParamName = pRequest.getParameterNames();
      while (lParamName.hasMoreElements()) {
         String lName = (String) lParamName.nextElement();
         String lValues[] = pRequest.getParameterValues(lName);
         System.out.print(lName + " : ");
         for (int i = 0; i < lValues.length; i++) {
            System.out.print(lValues[i] + ", ");
         }
         System.out.println();
      }

      System.out.println();
      System.out.println("Protocol : " + pRequest.getProtocol());
      System.out.println("Address : " + pRequest.getRemoteAddr());
      System.out.println("Host : " + pRequest.getRemoteHost());
      System.out.println("Scheme : " + pRequest.getScheme());
      System.out.println("Server Name : " + pRequest.getServerName());
      System.out.println("Server Port : " + pRequest.getServerPort());

      System.out.println();
      System.out.println("Attributes");
      Enumeration lAttributeList = pRequest.getAttributeNames();
      while (lAttributeList.hasMoreElements()) {
         String attribut = (String) lAttributeList.nextElement();
         System.out.print(attribut + " : ");
         System.out.println(pRequest.getAttribute(attribut).toString());
      }

      System.out.println();
      System.out.println();
      System.out.println("HTTP Header Info");
      System.out.println();
      System.out.println("Authentication Type : " + pRequest.getAuthType());
      System.out.println("HTTP Method : " + pRequest.getMethod());
      System.out.println("Path Info : " + pRequest.getPathInfo());
      System.out.println("Path translated : " + pRequest.getPathTranslated());
      System.out.println("Query string : " + pRequest.getQueryString());
      System.out.println("Remote user : " + pRequest.getRemoteUser());
      System.out.println("Requested session id : " + pRequest.getRequestedSessionId());
      System.out.println("Request URI : " + pRequest.getRequestURI());
      System.out.println("Context path : " + pRequest.getContextPath());
      System.out.println("Servlet path : " + pRequest.getServletPath());

      System.out.println("User principal : " + pRequest.getUserPrincipal());
      System.out.println();

      System.out.println("Headers : ");
      Enumeration lHeaders = pRequest.getHeaderNames();
      while (lHeaders.hasMoreElements()) {
         String lAttr = (String) lHeaders.nextElement();
         System.out.print(lAttr + " : ");
         // Les identifiants d'authentification ne sont pas tracés
         if ("authorization".equalsIgnoreCase(lAttr)) System.out.println("***");
         else System.out.println(pRequest.getHeader(lAttr));
      }

      System.out.println();
      System.out.println();
   }

   /**
    * In DAV mode the Destination header holds the root followed by the target, so the root is cut
    * off and the leading slash kept. Root "/dav/" with destination "/dav/a/b" gives offset 4 and
    * "/a/b", and root "/dav" gives the same. A destination that does not start with the root
    * returns null. In browser mode, PathDest is returned unchanged.
    */
   public String hExtractDestPath(String pRacine) throws Exception {
      if (fProtocolDav) {
         if (!fDestination.startsWith(pRacine)) return null;
         else {
            int lDecalage = pRacine.endsWith("/") ? pRacine.length() - 1 : pRacine.length();
            return fDestination.substring(lDecalage);
         }
      } else return fDestination;
   }

   /**
    * Handler SAX destiné à décoder le XML d'un webdav PROPFIND.
    */
   class XPropFindSaxHandler extends DefaultHandler {

      /** Le dialogue à compléter */
      private IHDialog fDialog = null;

      /**
       * Constructeur.
       */
      XPropFindSaxHandler(IHDialog pDialog) {
         // As an inner class, the handler writes the enclosing fContent directly, so the collected
         // list stays in these parameters.
         fDialog = pDialog;
      }

      /**
       * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
       */
      @SuppressWarnings("unchecked")
      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
         // Only DAV: allprop, propname and prop change the action. Once prop has created the list,
         // every later element start is appended as a triple (namespace URI, local name, qualified
         // name), at any depth and in any namespace. For example, <D:getetag/> adds "DAV:",
         // "getetag", "D:getetag". Elements met while fContent is null are ignored. Matching
         // relies on the reader reporting namespace URIs.
         if ("DAV:".equals(pUri)) {
            if (pLocalName.equals("allprop")) {
               fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_ALL);
               // allprop and propname drop any list begun earlier, so later elements are no longer
               // recorded.
               fContent = null;
            } else if (pLocalName.equals("propname")) {
               fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_NAME);
               fContent = null;
            } else if (pLocalName.equals("prop")) {
               fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_FILTER);
               fContent = new ArrayList<String>(30);
            } else if (fContent != null) {
               ((List<String>) fContent).add("DAV:");
               ((List<String>) fContent).add(pLocalName);
               ((List<String>) fContent).add(pQName);
            }
         } else if (fContent != null) {
            ((List<String>) fContent).add(pUri);
            ((List<String>) fContent).add(pLocalName);
            ((List<String>) fContent).add(pQName);
         }
      }
   }
}
