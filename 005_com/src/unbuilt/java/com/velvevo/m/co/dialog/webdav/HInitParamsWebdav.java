/*
 * Turns an incoming servlet request into the parameters of a WebDAV dialog: it picks the dialog
 * action from the HTTP method, or from form fields for browser-style calls, and fills the resource
 * path, depth, destination, overwrite flag and body content that HSDialogWebdav reads through its
 * fParamEntree field. hInitFromServlet is the entry point. WebDAV methods read their headers
 * through wSetDepth, wSetDestination and wSetOverwrite, while POST, GET or HEAD with a query
 * string, and unknown methods, go through wInitFromServletHttp. PROPFIND bodies are parsed with a
 * pooled SAX reader whose handler writes the requested property names into fContent.
 * hExtractDestPath is meant to be called after initialisation, once fDestination and fProtocolDav
 * are set.
 */
package com.velvevo.m.co.dialog.webdav;

import com.velvevo.m.co.dialog.HInitParams;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HInitParamsWebdav extends HInitParams {

  /**
   * Names of the form fields and query parameters read by wInitFromServletHttp; that method
   * compares against equal literals rather than these constants, so changing a value here does not
   * change what is read.
   */
  public static final String PARAMNAME_DEPTH = "Depth";
  public static final String PARAMNAME_OVERWRITE = "Overwrite";
  public static final String PARAMNAME_PATHRES = "PathRes";
  public static final String PARAMNAME_PATHDEST = "PathDest";
  public static final String PARAMNAME_CONTENT = "Content";

  // Trace - Info - Trace toutes les requêtes à un dialogue de type WebDav.
  public static TracePoint sTrace = TraceMgr.register(HInitParamsWebdav.class.getName(), "Trace toutes les requ\u00eates \u00e0 un dialogue de type WebDav."); // $NON-NLS-1$

  /** Le chemin de la ressource demandée. */
  public String fPathRessource = null;
  /** Un booleen qui indique si l'appelant fait une requete Webdav (true par défaut, passe à false pour un navigateur (détection de Mozilla dans le User-Agent) ou une requête HTTP classique).*/
  public boolean fProtocolDav = true;
  /** La profondeur, l'entier indique le nombre de niveau pour remonter ou descendre en profondeur dans l'arbre des fichiers. */
  public int fDepth = 100;
  /** Le path de la destination pour les méthodes COPY et MOVE. */
  public String fDestination = null;
  /** Le booleen qui indique si le dav peut "ecraser" un uri. */
  public boolean fOverwrite = false;
  /** le contenu du body de la requete. */
  public Object fContent = null;

  /**
   * Sets the dialog action and the fields below in one pass; the resource path always starts as
   * pResiduPath, and form fields may replace it later. Example: a PROPFIND with header Depth: 1
   * and an empty body ends with action PROPFIND_ALL and fDepth 1, while the same request with a
   * prop element in its body ends with PROPFIND_FILTER and a list in fContent.
   */
  @Override
  public void hInitFromServlet(IHDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    if (sTrace.isEnabled())
      xLogRequeteClient(pRequest);
    // Construction du path de la ressource.
    String vUser = pRequest.getHeader("user-agent");
    // Any user agent containing Mozilla, matched case-sensitively, is treated as a browser rather
    // than a WebDAV client; this flag decides whether hExtractDestPath strips the service URL and
    // which result HSDialogWebdav returns.
    if (vUser != null && vUser.indexOf("Mozilla") >= 0) {
      fProtocolDav = false;
    }

    fPathRessource = pResiduPath;

    String vMethod = pRequest.getMethod();
    // Methods are matched exactly and case-sensitively; a method matching none of the branches
    // falls to the final else, which reads form parameters but leaves fProtocolDav as set above.
    if (vMethod.equals("POST")) {
      fProtocolDav = false;
      wInitFromServletHttp(pDialog, pRequest);
    } else if (vMethod.equals("GET")) {
      // A query string marks a browser-style call whose action comes from the cdaction parameter;
      // without one, GET stays a plain WebDAV request.
      if (pRequest.getQueryString() != null) {
        fProtocolDav = false;
        wInitFromServletHttp(pDialog, pRequest);
      } else {
        pDialog.hSetCdAction("GET");
      }
    } else if (vMethod.equals("HEAD")) {
      if (pRequest.getQueryString() != null) {
        fProtocolDav = false;
        wInitFromServletHttp(pDialog, pRequest);
      } else {
        pDialog.hSetCdAction("HEAD");
      }
    } else if (vMethod.equals("PROPFIND")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_ALL);
      // Only this call can keep a Depth of 1; see wSetDepth.
      wSetDepth(pRequest.getHeader("Depth"), "PROPFIND");
      // Lecture du QName saisi dans le corps.
      if (pRequest.getContentLength() > 0) {
        XMLReader vReader = xGetXmlReader();
        // The reader comes from a shared pool, so its previous resolver is saved here and put back
        // in finally before the reader is handed back.
        EntityResolver vPrevResolver = vReader.getEntityResolver();
        try {
          // Aucune entité externe n'est résolue dans le corps de la requête.
          vReader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String pPublicId, String pSystemId) {
              return new InputSource(new StringReader(""));
            }
          });
          vReader.setContentHandler(new XPropFindSaxHandler(pDialog));
          // The handler may switch the action and fill fContent while the body is parsed.
          vReader.parse(new InputSource(pRequest.getInputStream()));
        } catch (Exception ex) {
          // Corps illisible : on conserve PROPFIND_ALL.
          return;
        } finally {
          // Runs on both success and failure; if parsing fails midway, the action and fContent
          // keep whatever the handler had set before the error, which is not necessarily
          // PROPFIND_ALL.
          vReader.setEntityResolver(vPrevResolver);
          xFreeXmlReader(vReader);
        }
      }
    } else if (vMethod.equals("PROPPATCH")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPPATCH);
    } else if (vMethod.equals("MKCOL")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_MKCOL);
    } else if (vMethod.equals("COPY")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_COPY);
      // Headers : Depth, Destination, Overwrite.
      wSetDepth(pRequest.getHeader("Depth"), "COPY");
      // The request character encoding is used to percent-decode the Destination header.
      wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
      wSetOverwrite(pRequest.getHeader("Overwrite"));
    } else if (vMethod.equals("MOVE")) {
      // MOVE reads no Depth header, so fDepth stays at its initial 100.
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_MOVE);
      // Headers : Destination, Overwrite.
      wSetDestination(pRequest.getHeader("Destination"), pRequest.getCharacterEncoding());
      wSetOverwrite(pRequest.getHeader("Overwrite"));
    } else if (vMethod.equals("DELETE")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_DELETE);
    } else if (vMethod.equals("OPTIONS")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_OPTIONS);
    } else if (vMethod.equals("LOCK")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_LOCK);
    } else if (vMethod.equals("UNLOCK")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_UNLOCK);
    } else if (vMethod.equals("PUT")) {
      // The body stream is stored unread; whoever handles PUT must read it while the request is
      // still open.
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_PUT);
      // En put, on prend tout de suite le contenu du flux.
      fContent = pRequest.getInputStream();
    } else if (vMethod.equals("TRACE")) {
      pDialog.hSetCdAction(HSDialogWebdav.CDACTION_TRACE);
    } else {
      wInitFromServletHttp(pDialog, pRequest);
    }
  }

  /**
   * Reads browser-style calls from form data, either multipart or plain parameters, and sets the
   * action through pDialog. Action names are interned because HSDialogWebdav.xExecute compares
   * them with ==, so an equal but non-interned string would fall through to the superclass.
   */
  protected void wInitFromServletHttp(IHDialog pDialog, HttpServletRequest pRequest) throws Exception {
    if (FileUploadBase.isMultipartContent(pRequest)) {
      // Uploader, passer par le composant apache file upload
      // Ce n'est pas un appel WebDav
      DiskFileUpload vFu = new DiskFileUpload();
      // Fields are processed in request order, so a field sent twice keeps its last value; unknown
      // field names are ignored.
      List vFields = vFu.parseRequest(pRequest);
      for (int i = 0; i < vFields.size(); i++) {
        FileItem vField = (FileItem) vFields.get(i);
        String vFieldName = vField.getFieldName();
        if ("PathRes".equals(vFieldName)) {
          fPathRessource = vField.getString();
        } else if ("Content".equals(vFieldName)) {
          // Content keeps the uploaded part as a stream, not as its text.
          fContent = vField.getInputStream();
        } else if ("cdaction".equals(vFieldName)) {
          pDialog.hSetCdAction(vField.getString().intern());
        } else if ("param".equals(vFieldName)) {
          pDialog.hSetParam(vField.getString());
        } else if ("Depth".equals(vFieldName)) {
          String vD = vField.getString();
          // Unlike wSetDepth, depth 1 is accepted here whatever the action; any other value,
          // including an empty one, gives 100.
          if ("1".equals(vD)) {
            fDepth = 1;
          } else if ("0".equals(vD)) {
            fDepth = 0;
          } else {
            fDepth = 100;
          }
        } else if ("Overwrite".equals(vFieldName)) {
          wSetOverwrite(vField.getString());
        } else if ("PathDest".equals(vFieldName)) {
          fDestination = vField.getString();
        }
      }
    } else {
      // Without a cdaction parameter the call is handled as a plain GET.
      String vCdAction = pRequest.getParameter("cdaction");
      if (vCdAction != null)
        vCdAction = vCdAction.intern();
      else
        vCdAction = HSDialogWebdav.CDACTION_GET;
      pDialog.hSetCdAction(vCdAction);
      pDialog.hSetParam(pRequest.getParameter("param"));
      String vD = pRequest.getParameter("Depth");
      if ("1".equals(vD)) {
        fDepth = 1;
      } else if ("0".equals(vD)) {
        fDepth = 0;
      } else {
        fDepth = 100;
      }
      wSetOverwrite(pRequest.getParameter("Overwrite"));
      String vPathRes = pRequest.getParameter("PathRes");
      // PathRes replaces the URL-derived path only when it is given, whereas PathDest always
      // overwrites fDestination, with null when absent.
      if (vPathRes != null)
        fPathRessource = vPathRes;
      fDestination = pRequest.getParameter("PathDest");
    }
  }

  /** La profondeur 1 n'est retenue que pour PROPFIND, sinon 0 ou 100. */
  protected void wSetDepth(String pVal, String pMethod) throws Exception {
    // Starting from 100 means a missing or unrecognised header value, such as infinity or 2, gives
    // 100.
    fDepth = 100;
    // pMethod is compared by reference, so callers must pass the literal "PROPFIND", which Java
    // interns to the same object checked here. Example: Depth 1 gives 1 for PROPFIND but 100 for
    // COPY.
    if (pVal != null) {
      if (pVal.equals("0")) {
        fDepth = 0;
      } else if (pMethod == "PROPFIND" && pVal.equals("1")) {
        fDepth = 1;
      }
    }
  }

  /** Décode la destination si elle contient des caractères encodés. */
  protected void wSetDestination(String pVal, String pEncoding) throws Exception {
    fDestination = pVal;
    // Decoding happens only when the value holds '%' or '+'; URLDecoder turns both %20 and + into
    // spaces, so /a%20b becomes /a b, and a malformed escape throws to the caller.
    if (fDestination != null && (fDestination.indexOf('%') >= 0 || fDestination.indexOf('+') >= 0)) {
      // Falls back to UTF-8 when the request declares no character encoding.
      fDestination = URLDecoder.decode(fDestination, pEncoding != null ? pEncoding : "UTF-8");
    }
  }

  protected void wSetOverwrite(String pVal) throws Exception {
    // Only T, in either case, sets the flag; F, null or any other value clears it, so a missing
    // header means no overwrite.
    if ("T".equalsIgnoreCase(pVal)) {
      fOverwrite = true;
    } else {
      fOverwrite = false;
    }
  }

  /**
   * Each reader taken here must be returned with xFreeXmlReader, as the PROPFIND branch does in
   * its finally block.
   */
  protected final static XMLReader xGetXmlReader() throws Exception {
    return HPoolXmlReader.hGet().hGetXmlReader(true, false);
  }

  protected final static void xFreeXmlReader(XMLReader pReader) {
    HPoolXmlReader.hGet().hFreeXmlReader(pReader);
  }

  /**
   * Inner, non-static handler that writes the enclosing instance's fContent: allprop and propname
   * clear it, prop starts a list, and each later element adds three entries, namespace URI, local
   * name and qualified name. Example: a prop holding D:getetag and x:foo in namespace urn:x gives
   * DAV:, getetag, D:getetag, urn:x, foo, x:foo. Elements seen while fContent is null, such as the
   * propfind root, are dropped.
   */
  class XPropFindSaxHandler extends DefaultHandler {
    private IHDialog fDialog = null;

    XPropFindSaxHandler(IHDialog pDialog) {
      fDialog = pDialog;
    }

    @Override
    public void startElement(String pNamespaceURI, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
      // Relies on the reader reporting namespace URIs and local names; DAV elements are matched by
      // local name alone.
      if ("DAV:".equals(pNamespaceURI)) {
        // "DAV:"
        if (pLocalName.equals("allprop")) {
          fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_ALL);
          fContent = null;
        } else if (pLocalName.equals("propname")) {
          fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_NAME);
          fContent = null;
        } else if (pLocalName.equals("prop")) {
          fDialog.hSetCdAction(HSDialogWebdav.CDACTION_PROPFIND_FILTER);
          fContent = new ArrayList(30);
        } else if (fContent != null) {
          ((List) fContent).add("DAV:");
          ((List) fContent).add(pLocalName);
          ((List) fContent).add(pQName);
        }
      } else if (fContent != null) {
        // Namespace inconnu, tout est stocké.
        ((List) fContent).add(pNamespaceURI);
        ((List) fContent).add(pLocalName);
        ((List) fContent).add(pQName);
      }
    }
  }

  /**
   * Prints the request's metadata, parameters, attributes and headers to standard output; it is
   * called only when the trace point is enabled, and it masks the Authorization header value.
   */
  protected void xLogRequeteClient(HttpServletRequest pRequest) {
    System.out.println("***************************************************");
    System.out.println("Requete");
    System.out.println();
    System.out.println("Encoding : " + pRequest.getCharacterEncoding());
    System.out.println("Length : " + pRequest.getContentLength());
    System.out.println("Type : " + pRequest.getContentType());

    System.out.println();
    System.out.println("Parameters");

    Enumeration parameters = pRequest.getParameterNames();

    while (parameters.hasMoreElements()) {
      String paramName = (String) parameters.nextElement();
      String values[] = pRequest.getParameterValues(paramName);
      System.out.print(paramName + " : ");
      for (int i = 0; i < values.length; i++) {
        System.out.print(values[i] + ", ");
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

    Enumeration attributes = pRequest.getAttributeNames();

    while (attributes.hasMoreElements()) {
      String attributeName = (String) attributes.nextElement();
      System.out.print(attributeName + " : ");
      System.out.println(pRequest.getAttribute(attributeName).toString());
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
    Enumeration headers = pRequest.getHeaderNames();
    while (headers.hasMoreElements()) {
      String headerName = (String) headers.nextElement();
      System.out.print(headerName + " : ");
      // Les identifiants ne sont pas tracés.
      if ("Authorization".equalsIgnoreCase(headerName))
        System.out.println("***");
      else
        System.out.println(pRequest.getHeader(headerName));
    }
    System.out.println();
    System.out.println();

  }

  /** En protocole Webdav, on retire l'url du service du début de la destination.
   * @param pUrlService L'url du service
   * @return Le chemin destination du MOVE/COPY, null si la destination n'est pas dans le service
   */
  public String hExtractDestPath(String pUrlService) throws Exception {
    if (fProtocolDav) {
      if (!fDestination.startsWith(pUrlService))
        return null;
      return fDestination.substring(pUrlService.endsWith("/") ? pUrlService.length() - 1 : pUrlService.length());
    } else {
      // Browser calls already pass a path in PathDest, which is returned as is.
      return fDestination;
    }
  }

  /** TRUE */
  @Override
  public boolean hIsInitFromServletTotalManage() {
    return true;
  }
}
