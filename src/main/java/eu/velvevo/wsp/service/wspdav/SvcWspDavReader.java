/*
 * Fills a SvcWspDavDialog from a servlet request. A POST, or a GET that carries a query string,
 * takes its action and arguments from request parameters through initFromServletHttp. Every other
 * request goes to the base WebDAV reader.
 */
package eu.velvevo.wsp.service.wspdav;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.webdav.WebdavParamsReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class SvcWspDavReader extends WebdavParamsReader {
   
   /**
    * Shared instance that SvcWspDavDialog.getParamsInitializer returns when the exec frame
    * declares no initializer.
    */
   public static final SvcWspDavReader SINGLETON = new SvcWspDavReader();
   
   @Override
   public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualUrlPath) throws Exception {
      SvcWspDavDialog vDialog = (SvcWspDavDialog) pDialog;
      String vMethod = pRequest.getMethod();
      if(vMethod.equals("POST")) {
         // The residual URL path is set first, so a PathRes parameter read later in
         // initFromServletHttp replaces it.
         if(pResidualUrlPath != null) {
            vDialog.setParamPathRes(pResidualUrlPath);
         }
         initFromServletHttp(vDialog, pRequest);
         return;
      }
      if(vMethod.equals("GET")) {
         // A plain GET with no query string, such as /wsp/doc.xml, skips this branch and is read
         // as a WebDAV GET by the base reader.
         if(pRequest.getQueryString() != null) {
            if(pResidualUrlPath != null) {
               vDialog.setParamPathRes(pResidualUrlPath);
            }
            initFromServletHttp(vDialog, pRequest);
            return;
         }
      }
      super.initDialogFromServlet(pDialog, pRequest, pResidualUrlPath);
   }
   
   protected void initFromServletHttp(SvcWspDavDialog pDialog, HttpServletRequest pRequest) throws Exception {
      String vCdAction = pRequest.getParameter("cdaction");
      if(vCdAction != null) {
         // When cdaction is missing, the action defaults to GET. For example, ?param=x reads the
         // resource.
         vCdAction = vCdAction.intern();
      } else {
         // si pas de cd action on met GET
         vCdAction = "GET";
      }
      pDialog.setCdAction(vCdAction);
      pDialog.setParam(pRequest.getParameter("param"));
      pDialog.setParamDepth(getDepth(pRequest.getParameter("Depth"), pDialog.getCdAction()));
      String vPathRes = pRequest.getParameter("PathRes");
      if(vPathRes != null) {
         pDialog.setParamPathRes(vPathRes);
      }
      String vPathDest = pRequest.getParameter("PathDest");
      if(vPathDest != null) {
         pDialog.setParamPathDest(vPathDest);
      }
      // Only PUT reads a body. A multipart request takes it from the part named Content and leaves
      // the content unset if that part is absent. Any other request uses the raw request stream.
      if(vCdAction.equals("PUT")) {
         pDialog.setParamOverwrite(getOverwriteForPut(pRequest.getParameter("Overwrite")));
         if(isMultipartRequest(pRequest)) {
            Part vContent = pRequest.getPart("Content");
            if(vContent != null) {
               pDialog.setParamContent(vContent.getInputStream());
            }
         } else {
            pDialog.setParamContent(pRequest.getInputStream());
         }
      } else {
         pDialog.setParamOverwrite(getOverwrite(pRequest.getParameter("Overwrite")));
      }
   }
   
}
