package eu.velvevo.universe.execframe.httpservlet.servlets;

import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.universe.execframe.httpservlet.IHttpRequestConnector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletService extends AbstractServlet {

  @Override
  protected void xService(HttpServletRequest pHttpRequest, HttpServletResponse pHttpResponse) throws Exception {
    IUser wUser = null;
    IExecFrameHttpServlet wExecFrame = null;
    try {
      // Must run before any request parameter is read, or parameters are decoded with the
      // container default.
      pHttpRequest.setCharacterEncoding(fEncodingUrl);
      // Same stripping as in ServletAgent: the path starts with the universe code.
      String wPath = HUrl.decodeURI(pHttpRequest.getRequestURI(), fEncodingUrl).substring(pHttpRequest.getContextPath().length() + pHttpRequest.getServletPath().length() + 1);
      // Analyse des éléments de l'URI (ie. suite de l'ASP) :
      // univers/(~session/)u/idService(/params) pour les services des univers,
      // univers/(~session/)p/idPrescription/idService(/params) pour les services des prescriptions.
      int wStartToken = 0;
      int wEndToken = wPath.indexOf("/", wStartToken);
      if (wEndToken < 0) {
        throw LogMgr.newException("Universe code is undefined in url : %s", pHttpRequest.getRequestURI());
      }
      // Le nom de l'universe est donc en tête.
      String wUniversName = wPath.substring(wStartToken, wEndToken);
      IWUnivers wUnivers = xLookForUniverse(wUniversName);
      // Recherche de l'execframe ASP.
      wExecFrame = xLookForExecFrame(wUnivers);
      // Identification de la session (openSession).
      wUser = xOpenAuthSession(pHttpRequest, pHttpResponse, wExecFrame);
      // The connector has already set the rejection status. The finally block skips closing
      // because wUser is null.
      if (wUser == null) {
        // On a une authentification qui n'est pas complète, on ne tente pas d'aller plus loin, on laisse le user se ré-authentifier.
        return;
      }


      String wAncre = null;
      IWService wService = null;
      wStartToken = wEndToken + 1;
      wEndToken = wPath.indexOf("/", wStartToken);
      // Peut être une balise de session s'il y a, on saute si présente car on s'en fou ici.
      if (wEndToken > wStartToken && wPath.charAt(wStartToken) == '~') {
        wStartToken = wEndToken + 1;
        wEndToken = wPath.indexOf("/", wStartToken);
      }

      // Ancre "/u" (univers) ou "/p" (prescription).
      wAncre = wPath.substring(wStartToken - 1, wEndToken);
      // Aiguillage de la recherche du service.
      wStartToken = wEndToken + 1;
      wEndToken = wPath.indexOf("/", wStartToken);
      if ("/u".equals(wAncre)) {
        // The service id runs to the next '/' or to the end of the path.
        wService = wUnivers.hGetService((wEndToken < 0) ? wPath.substring(wStartToken) : wPath.substring(wStartToken, wEndToken));
      } else if ("/p".equals(wAncre)) {
        // For "/p", the prescription id must be followed by '/' and a service id.
        String wIdPrescription = wPath.substring(wStartToken, wEndToken);
        IWPrescription wPrescription = wUnivers.hGetContenuMgr().hGetPrescription(wIdPrescription);
        if (wPrescription == null) {
          throw new Exception("Aucune prescription d'Id '" + wIdPrescription + "' n'existe.");
        }
        wStartToken = wEndToken + 1;
        wEndToken = wPath.indexOf("/", wStartToken);
        wService = wPrescription.hGetService((wEndToken < 0) ? wPath.substring(wStartToken) : wPath.substring(wStartToken, wEndToken));
      } else {
        throw new Exception("L'ancre '" + wAncre + "' du service définie par l'url '" + pHttpRequest.getRequestURI() + "' est incorrecte.");
      }

      if (wService == null) {
        throw LogMgr.newException("Aucun service ne correspond à l'URL '" + pHttpRequest.getRequestURI() + "' dans l'univers '" + wUniversName + "'.");
      }
      IHttpRequestConnector wConnector = wExecFrame.getHttpRequestConnector();
      // wParams keeps its leading slash: "u1/u/svc/a/b" gives "/a/b". It is null when the path
      // ends with the service id.
      String wParams = (wEndToken < 0) ? null : wPath.substring(wEndToken);
      wConnector.sendResponse(wConnector.createDialogFromServlet(wService, wUser, pHttpRequest, wParams).hExecute(), pHttpRequest, pHttpResponse);
    } finally {
      // A failure while closing is logged and rethrown as ServletException, replacing any
      // exception from the try block.
      if (wUser != null) {
        try {
          xCloseAuthSession(wUser, pHttpRequest, pHttpResponse, wExecFrame);
        } catch (Exception e) {
          LogMgr.publishException(e);
          throw new ServletException(e);
        }
      }
    }
  }

}
