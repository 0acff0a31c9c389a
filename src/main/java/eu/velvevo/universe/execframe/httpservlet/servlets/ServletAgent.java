package eu.velvevo.universe.execframe.httpservlet.servlets;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.user.IUser;
import com.velvevo.s.fw.utils.HUrl;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.universe.execframe.httpservlet.IHttpRequestConnector;

import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletAgent extends AbstractServlet {

  @Override
  protected void xService(HttpServletRequest pHttpRequest, HttpServletResponse pHttpResponse) throws Exception {
    IExecFrameHttpServlet wExecFrame = null;
    IUser wUser = null;
    try {
      // Strips the context path, servlet path and the next slash. With servlet path "/agent",
      // "/ctx/agent/u1/i1/a" gives "u1/i1/a".
      String wPath = HUrl.decodeURI(pHttpRequest.getRequestURI(), fEncodingUrl).substring(pHttpRequest.getContextPath().length() + pHttpRequest.getServletPath().length() + 1);
      // Analyse des éléments de l'URI (ie. suite de l'ASP) :
      // univers/(~session/)idInstance/refAgent(/@refAgent)*
      int wStartToken = 0;
      int wEndToken = wPath.indexOf("/", wStartToken);
      if (wEndToken < 0) {
        throw LogMgr.newException("Universe code is undefined in url.");
      }
      // Le nom de l'universe est donc en tête.
      String wUniversName = wPath.substring(wStartToken, wEndToken);
      IWUnivers wUnivers = xLookForUniverse(wUniversName);
      // Recherche de l'execframe ASP.
      wExecFrame = xLookForExecFrame(wUnivers);
      // Identification de la session (openSession).
      wUser = xOpenAuthSession(pHttpRequest, pHttpResponse, wExecFrame);
      // The connector has already written the rejection status. wUser stays null, so the finally
      // block skips closing.
      if (wUser == null) {
        // On a une authentification qui n'est pas complète, on ne tente pas d'aller plus loin, on laisse le user se ré-authentifier.
        return;
      }

      wStartToken = wEndToken + 1;
      wEndToken = wPath.indexOf("/", wStartToken);
      // Peut être une balise de session s'il y a, on saute si présente car on s'en fou ici.
      if (wEndToken > wStartToken && wPath.charAt(wStartToken) == '~') {
        wStartToken = wEndToken + 1;
        wEndToken = wPath.indexOf("/", wStartToken);
      }
      // Recherche de l'idenfiant unique de l'instance (pas d'alias pour l'instant).
      String wNomTypeEtId = wPath.substring(wStartToken, wEndToken);
      IWInstFormation wInstance = null;
      if (wNomTypeEtId != null) {
        wInstance = wUnivers.hGetInstancesMgr().hGetInstanceById(wNomTypeEtId);
      }
      if (wInstance == null) {
        throw LogMgr.newException("Aucune instance d'ID '" + wNomTypeEtId + "' dans l'univers '" + wUniversName + "'.");
      }
      // Récupération des identifiant des agents. L'ancre de l'agent est relative à l'ancre de l'instance.
      ArrayList<IWAgent> wHierAgents = new ArrayList<IWAgent>();
      IWAgent wAgent = wInstance.hGetAgentRoot();
      int wStartToken2 = wEndToken + 1;
      int wEndToken2 = wPath.indexOf("/@", wStartToken2);
      // "/@" separates the agent chain. The leading '@' stays in each reference. For "i1/a/@b/@c",
      // "a" is resolved from the root, "@b" from it and the target "@c" from that. wHierAgents
      // holds the first two.
      while (wEndToken2 >= 0) {
        wAgent = wAgent.hGetAgentParRef(wPath.substring(wStartToken2, wEndToken2));
        if (wAgent == null) {
          throw LogMgr.newException("Agent '%s' is not found.", wPath.substring(wStartToken2, wEndToken2));
        }
        wHierAgents.add(wAgent);
        wStartToken2 = wEndToken2 + 1;
        wEndToken2 = wPath.indexOf("/@", wStartToken2);
      }
      wAgent = wAgent.hGetAgentParRef(wPath.substring(wStartToken2));
      if (wAgent == null) {
        throw LogMgr.newException("Agent '%s' is not found.", wPath.substring(wStartToken2));
      }
      IHttpRequestConnector wConnector = wExecFrame.getHttpRequestConnector();
      IWADialog wWADialog = wConnector.createDialogFromServlet(wAgent, wUser, pHttpRequest);
      wWADialog.hSetHier(wHierAgents);
      IHDialog wHDialog = wWADialog.hExecute();
      // The dialog is saved in the instance even when sending the response fails.
      try {
        wConnector.sendResponse(wHDialog, pHttpRequest, pHttpResponse);
      } finally {
        // on enregistre le dialogue dans la formation si nécessaire
        wInstance.wSaveIfNecessary(wWADialog);
      }
    } finally {
      // A failure while closing is logged and rethrown as ServletException. That replaces any
      // exception already leaving the try block.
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
