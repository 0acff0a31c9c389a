/*
 * Serves an admin page for chronos. With no "cdaction" it lists each chrono field known to
 * HChronoMgr with a Y/N status. "ChronoActivate" and "ChronoDeactivate" switch the chrono named by
 * "code" and show the list again, and "ChronoResults" shows the measurements of one chrono and its
 * named sub-chronos. Every page is rendered by the shared "SystemAdmin" Ksp from variables put on
 * a per-request HKspContextPage that writes to the response stream. Errors become the Ksp error
 * page plus a log entry instead of propagating.
 */
package com.velvevo.c.fw.ksp.admin;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.ksp.HKsp;
import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.HKspMgr;
import com.velvevo.s.fw.ksp.HKspServletOutputStream;
import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * La servlet de gestion des logs de chrono.<br>
 * <br>
 */
public class EChronoMgr extends EServletModelXml {

  /**
   * Shared by every instance of this servlet; stays null if the lookup in init fails.
   */
  private static HKsp sKsp = null;

  public String getServletInfo() {
    return "Chrono management - version 1";
  }

  public void init(ServletConfig pConfig) throws ServletException {
    // Stores the config and loads the init file once per URL; failures there are logged, not
    // thrown, so the lookup below still runs.
    super.init(pConfig);
    
    // Throwable is caught, so init never fails because of this lookup.
    try {
      sKsp = HKspMgr.hGetKsp("SystemAdmin");
    }
    catch(Throwable e) {
      // Le ksp ne peut être chargé, on signale l'erreur dans la log
      HLogMgr.hPublishException(e);
    }
  }

  /**
   * Envoie la page list des chronos
   */
  private void xForwardPageListChrono(HKspContextPage pContextPage) throws Exception {
    Object ligne[] = null;

    // On constitue la liste des chronos
    Vector chronos = new Vector();
    Vector listChrono = HChronoMgr.hGetListFields();
    Object colonne[] = null;
    Field field = null;
    String nomChrono = null;
    String temp = null;

    for (int i = 0; i < listChrono.size(); i++) {
      ligne = new Object[2];
      field = (Field) listChrono.elementAt(i);
      nomChrono = field.getDeclaringClass().toString();
      // Class.toString() gives e.g. "class com.a.B"; cutting after the first space keeps
      // "com.a.B", so a field sRun is listed as "com.a.B.sRun", the form xForwardPageResultChrono
      // splits back apart.
      temp = nomChrono.substring(nomChrono.indexOf(" ") + 1, nomChrono.length());
      ligne[0] = temp + "." + field.getName();
      ligne[1] = (HChronoMgr.hGetChronoStatus(field)) ? "Y" : "N";
      chronos.addElement(ligne);
    }

    // On indique la liste des chronos
    pContextPage.hGetUserVars().hAddVar("ListOfChronos", chronos);
    sKsp.hProceedPage("ChronoMgr", pContextPage);
  }

  /**
   * Envoie la page résultat des chronos
   */
  private void xForwardPageResultChrono(String pNomChrono, HKspContextPage pContextPage) throws Exception {
    ArrayList result = new ArrayList();
    HChrono chrono = null;
    HChrono.XChronoResult r1 = null;
    Object pChrono[] = null;
    try {
      // Splits at the last dot: "com.a.B.sRun" gives class "com.a.B" and public field "sRun". A
      // name without a dot, a null name, or an unknown class or field throws, which sends the
      // message page and leaves r1 null.
      int pos = pNomChrono.lastIndexOf('.');
      String className = pNomChrono.substring(0, pos);
      String chronoField = pNomChrono.substring(pos + 1);
      Field field = Class.forName(className).getField(chronoField);
      chrono = HChronoMgr.hGetChrono(field);
      r1 = chrono.hGetResults();
    }
    catch(Exception e) {
      pContextPage.hGetUserVars().hAddVar("Message", "Le chrono '" + pNomChrono + "' n'existe pas.");
      sKsp.hProceedPage("Message", pContextPage);
      // On signale l'erreur dans la trace
      HLogMgr.hPublishException(e);
    }
    // r1 is null only when the lookup failed and the message page was already sent, so no result
    // page follows.
    if (r1 != null) {
      // Rows are {label, results, chrono}; the main chrono gets a row with an empty label only if
      // it has at least one passage.
      if (chrono.hGetNbPassages() > 0) {
        pChrono = new Object[3];
        pChrono[0] = "";
        pChrono[1] = r1;
        pChrono[2] = chrono;
        result.add(pChrono);
      }
      Hashtable tableChrono = chrono.hGetTableChrono();
      Enumeration e = tableChrono.keys();
      // Adds one row per sub-chrono keyed by its name, in Hashtable enumeration order, so the rows
      // come in no set order.
      while (e.hasMoreElements()) {
        pChrono = new Object[3];
        pChrono[0] = (String) e.nextElement();
        chrono = (HChrono) tableChrono.get(pChrono[0]);
        pChrono[1] = chrono.hGetResults();
        pChrono[2] = chrono;
        result.add(pChrono);
      }
      pContextPage.hGetUserVars().hAddVar("ChronoField", pNomChrono);
      pContextPage.hGetUserVars().hAddVar("ChronoResult", result);
      sKsp.hProceedPage("ChronoResult", pContextPage);
    }
  }

  /**
   * Traite la requête entrante.
   * 
   * @param pRequest
   *          La requête entrante.
   * @param pResponse
   *          La réponse
   * @exception Exception
   */
  public void xService(HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception {
    String cdAction = null;
    HKspContextPage contextPage = new HKspContextPage();
    contextPage.hSetOutput(new HKspServletOutputStream(pResponse.getOutputStream()));
    
    // The raw query string is handed to the page as its return target.
    contextPage.hGetUserVars().hAddVar("PageRetour",pRequest.getQueryString());
    
    try {
      cdAction = pRequest.getParameter("cdaction");
      if ((cdAction != null) && !cdAction.equals("")) {
        if (cdAction.equals("ChronoActivate")) {
          HChronoMgr.hSetChrono(pRequest.getParameter("code"), true);
          xForwardPageListChrono(contextPage);
        }
        else if (cdAction.equals("ChronoDeactivate")) {
          HChronoMgr.hSetChrono(pRequest.getParameter("code"), false);
          xForwardPageListChrono(contextPage);
        }
        else if (cdAction.equals("ChronoResults")) {
          xForwardPageResultChrono(pRequest.getParameter("code"), contextPage);
        }
        else {
          contextPage.hGetUserVars().hAddVar("Message", "CdAction '" + cdAction + "' inconnu.");
          sKsp.hProceedPage("Message", contextPage);
        }
      }
      else {
        xForwardPageListChrono(contextPage);
      }
    }
    catch(Exception e) {
      // Handled here rather than rethrown, so the base service still publishes its request trace
      // afterwards.
      sKsp.hProceedPageError(e, contextPage);
      // On signale l'erreur dans la trace
      HLogMgr.hPublishException(e);
    }
  }
}
