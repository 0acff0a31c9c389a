package com.velvevo.c.co.servlets;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URLDecoder;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de delegation de traitement vers les agents d'une instance.
 * <p>
 * L'URL utilisée est composée des éléments suivants :
 * <ul>
 * <li>le &laquo; code d'univers &raquo; sous lequel cette instance existe.
 * <li>l'&laquo; Id d'instance &raquo; de l'instance.
 * <li>les &laquo; codes d'agents &raquo; de la hiérarchie d'agents.
 * </ul>
 * Cette URL contient donc ces informations sous la forme suivante : <BR>
 * <i>... /&lt;identification du context servlet&gt; /&lt; code d'Univers &gt; /&lt; Id instance &gt; /&lt; codes agents hiérarchies séparés par /@ &gt;&nbsp; </i>
 * @see com.velvevo.m.co.agent.IWAgent
 * @see com.velvevo.m.co.agent.IWADialog
 */
public class EServletAgent extends EServletBase{
  
  /**
   * Chrono permettant de mesurer le temps de construction des pages. <I>(null si le Chrono n'est pas activé.)</I>.
   */
  public static HChrono sChrono = HChronoMgr.hRegister(EServletAgent.class, "sChrono");
  /**
   * Trace pour les messages de debug. <I>Cette trace est systématiquement initialisée.</I>.
   */
  public static HTrace sTraceAgent = HTraceMgr.hRegister(EServletAgent.class.getName());

  public EServletAgent(){
    super();
  }
  
  /**
   * Executer.
   * @param pRequest
   * @param pResponse
   * @throws Exception
   */
  @Override
  public void xService(HttpServletRequest pRequest,HttpServletResponse pResponse) throws Exception{
    // Declared outside the try so that a dialog built before a failure stays in scope for the
    // whole request.
    IWADialog dialog = null;
    try{
      // The chrono is timed only when registered; every exit path below must end with either hEnd
      // or hAvort.
      if (sChrono != null) sChrono.hBegin();

      // Encodage requetes
      if (fEncodingRequest != null)
        pRequest.setCharacterEncoding(fEncodingRequest);

      IWUnivers univers = null;
      // Resoud URL en Contenu
      String url = pRequest.getRequestURI();
      // The URI is decoded only when it holds an escape or a plus sign, so a plain path skips
      // URLDecoder; note that a decoded plus becomes a space.
      if (url.indexOf('%') >= 0 || url.indexOf('+') >= 0){
        url = URLDecoder.decode(url, fEncodingUrl);
      }
      // Strips the context path, the servlet path and the following slash, so
      // "/ctx/agent/U1/I1/a/@b" leaves "U1/I1/a/@b".
      url = url.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length()+1);
      // Determine uri
      int l = 0;
      int l0 = url.indexOf("/", l);
      // A URL with no slash after the universe code cannot carry an instance, so it is rejected
      // before any session is created.
      if (l0 < 0){
        throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
      }
      String keyUnivers = url.substring(l, l0);

      // A null session means a context page has already been sent, and nothing more is written.
      HSession session = xGetSession(keyUnivers, pRequest, pResponse);
      if (session != null){
        // When this returns false, the authentication page or the 401 challenge has already been
        // written.
        if (xControlAuth(session, pRequest, pResponse)){
          // Obtenir l'univers
          univers = session.hGetUnivers();
          // Determine l'id d'instance
          l = l0 + 1;
          // Expects a slash after the instance id; if it is absent, indexOf returns -1 and
          // substring throws, which the catch below turns into an error page.
          l0 = url.indexOf("/",l);
          String keyInstance = url.substring(l, l0); 
          IWInstFormation instance = null;
          if (keyInstance != null){
            instance = univers.hGetInstancesMgr().hGetInstanceById(keyInstance);
          }
          if (instance == null){
            throw HLogMgr.hNewException("Aucune instance d'ID '"+keyInstance+"' dans l'univers '"+keyUnivers+"'.");
          }
          // Determine la hier d'agent.
          ArrayList hier = new ArrayList();
          IWAgent agent = instance.hGetAgentRoot();
          l = l0 + 1;
          // Each "/@" closes one agent reference; the segment after the last separator names the
          // target agent and is not added to the hierarchy.
          l0 = url.indexOf("/@",l);
          while (l0 >= 0){
            agent = agent.hGetAgentParRef(url.substring(l,l0));
            if (agent == null){
              throw HLogMgr.hNewException("L'agent '"+url.substring(l,l0)+"' est introuvable;");
            }
            // Ajoute dans la hier.
            hier.add(agent);
            // Moves past the slash only, so the following segment starts with "@", and the lookup
            // receives the reference with that sign.
            l = l0 + 1;
            l0 = url.indexOf("/@",l);
          }
          // Obtention de l'agent...
          agent = agent.hGetAgentParRef(url.substring(l));
          // Dialog...
          IWConnecteurHttpServlet connecteur = univers.hGetContextExecHttpServlet().hGetConnecteur();
          // The dialog runs as the user of the session account, which may still be "invite" when
          // authentication is disabled.
          dialog = connecteur.hCreateDialogFromServlet(agent, univers.hGetUser(session.hGetActeurCompte()), pRequest);
          dialog.hSetHier(hier); // Init hier.
          // Traitement et reponse...
          IHDialog response = dialog.hExecute();
          // The instance is saved even when forwarding the response fails.
          try{
            connecteur.hForward(response, pRequest, pResponse);
          }finally{
            instance.wSaveIfNecessary(dialog);
          }
        }
      }

      // Reached on both the authenticated and the unauthenticated paths, so the chrono also counts
      // requests that were answered with a login page.
      if (sChrono != null) sChrono.hEnd();
    }catch (Throwable e){
      // Every failure, including an unknown universe, instance or agent, ends as a logged error
      // page.
      if (sChrono != null) sChrono.hAvort();
      HLogMgr.hAddMessage(e, "Echec pour acceder "+"à l'URL : "+pRequest.getRequestURI());
      // Page Erreur User
      HPageErreur.hForward(e, pRequest, pResponse);
    }
  }


  
}
