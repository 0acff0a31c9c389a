package com.velvevo.c.co.servlets;

import com.velvevo.i.co.connecteur.IWConnecteurHttpServlet;
import com.velvevo.i.co.pages.HPageErreur;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.session.HSession;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de delegation vers un service
 * /&lt;context servlet&gt;/&lt;key univers&gt;/[u|p]/[key prescription/]&lt;key service&gt;...
 * <p> La servlet gère les services
 * <br>L'URL demandée doit expliciter les informations suivantes :
 * <ul>
 * <li>l'Id de l'univers (ce dernier définit l'univers visé et le context dans lequel sera exécuté le service).
 * <li>le type de service (&laquo; /u &raquo; : service de l'univers, &laquo; /p &raquo; : service d'une prescription).
 * <li>l'Id de prescription dans le cas d'un service de prescription.
 * <li>le code du service.
 * </ul>
 * @see com.velvevo.m.co.prescription.IWPrescription
 * @see com.velvevo.m.co.service.IWService
 */
public class EServletService extends EServletBase{

  /**
   * Trace pour les messages de debug. <I>Cette trace est systématiquement initialisée.</I>.
   */
  public static HTrace sTraceService = HTraceMgr.hRegister(EServletService.class.getName());

  public EServletService(){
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
    // Declared outside the try, although only the try body uses it.
    IWSDialog dialog = null;
    try{
      // Encodage requetes
    	if ("GET".equals(pRequest.getMethod())) {
    		pRequest.setCharacterEncoding(fEncodingUrl);
    	} else if (fEncodingRequest != null){
        pRequest.setCharacterEncoding(fEncodingRequest);
      }
      
      IWUnivers univers = null;
      // Resoud URL en servicer.
      String url = pRequest.getRequestURI();
      if (url.indexOf('%') >= 0 || url.indexOf('+') >= 0){
        url = URLDecoder.decode(url, fEncodingUrl);
      }
      // Removes the context and servlet prefix plus its slash, so "/ctx/svc/U1/u/S1" leaves
      // "U1/u/S1".
      url = url.substring(pRequest.getContextPath().length() + pRequest.getServletPath().length()+1);
      // Determine uri
      int l = 0;
      int l0 = url.indexOf("/", l);
      if (l0 < 0){
        throw HLogMgr.hNewException("Impossible de déterminer un code d'univers.");
      }
      String keyUnivers = url.substring(l, l0);
      HSession session = xGetSession(keyUnivers, pRequest, pResponse);
      if (session != null){
        univers = session.hGetUnivers();
        // Assure TypeReq (u=univers, p = prescription)
        l = l0 + 1;
        // A URL without a slash after the type segment gives -1, and substring throws; the catch
        // turns this into an error page.
        l0 = url.indexOf("/",l);
        // Starts one character back, so the type segment keeps its leading slash, as in "/u" or
        // "/p".
        String typeRessource = url.substring(l-1, l0);
        l = l0 + 1;
        l0 = url.indexOf("/", l);
        IWService service = null;
        if ("/u".equals(typeRessource)){
          // Determine un service de l'univers...
          service = univers.hGetService(l0 < 0 ? url.substring(l) : url.substring(l, l0));
        }else{
          if ("/p".equals(typeRessource)){
            // Determine la prescription dans l'univers.             
            String keyPrescription = url.substring(l, l0);
            IWPrescription prescription = univers.hGetContenuMgr().hGetPrescription(keyPrescription); 
            if (prescription == null){
              throw new Exception("Aucune prescription d'Id '"+keyPrescription+"' n'existe.");
            }
            // Determine le service...
            l = l0 + 1;
            l0 = url.indexOf("/", l);
            service = prescription.hGetService(l0 < 0 ? url.substring(l) : url.substring(l, l0));
          }else{
            throw new Exception("L'ancre '"+typeRessource+"' du service définie par l'url '"+pRequest.getRequestURI()+"' est incorrecte.");
          }
        }
        // Dialog...
        if (service == null){
          throw HLogMgr.hNewException("Aucun service ne correspond à l'URL '"+pRequest.getRequestURI()+"' dans l'univers '"+keyUnivers+"'.");
        }
        IWConnecteurHttpServlet connecteur = univers.hGetContextExecHttpServlet().hGetConnecteur();
        // The remainder after the service code, starting with its slash, is passed on as the extra
        // path; it is null when nothing follows.
        dialog = connecteur.hCreateDialogFromServlet(service, univers.hGetUser(session.hGetActeurCompte()), pRequest, l0 < 0 ? null : url.substring(l0));
        // Authentication is checked only when the dialog asks for it, and only after the dialog
        // has been built with the current, possibly guest, user.
        if (!dialog.hNeedAuthentification() || xControlAuth(session, pRequest, pResponse)){
          connecteur.hForward(dialog.hExecute(), pRequest, pResponse);
        }
      }
    }catch (Throwable e){
      // Every failure, including an unknown type, prescription or service, ends as a logged error
      // page.
      HLogMgr.hAddMessage(e, "Echec pour acceder "+"à l'URL : "+pRequest.getRequestURI());
      // Page Erreur User
      HPageErreur.hForward(e, pRequest, pResponse);
    }
  }

}
