/*
 * Admin servlet over the list of init files the base class has loaded. With no "cdaction" it shows
 * that shared list, "Read" streams the raw content of one listed file to the response, and
 * "Execute" runs a listed file again and shows a confirmation message. Both actions accept only a
 * "code" already in the list, checked under the same lock the base class holds when adding to it.
 * Pages are rendered by the shared "SystemAdmin" Ksp, and failures go to its error page and the
 * log.
 */
package com.velvevo.c.fw.ksp.admin;

import com.velvevo.c.fw.main.EServletModelXml;
import com.velvevo.s.fw.ksp.HKsp;
import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.HKspMgr;
import com.velvevo.s.fw.ksp.HKspServletOutputStream;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * La servlet de gestion des fichiers d'initialisation des applications.
 */
public class EInitAppMgr extends EServletModelXml {

  private static HKsp sKsp = null;

  public String getServletInfo() {
    return "Init applications management - version 1";
  }

  public void init(ServletConfig pConfig) throws ServletException {
    super.init(pConfig);

    try {
      sKsp = HKspMgr.hGetKsp("SystemAdmin");
    }
    catch(Throwable e) {
      // Le ksp ne peut être chargé, on signale l'erreur dans la log
      HLogMgr.hPublishException(e);
    }
  }

  /**
   * Envoie la page liste des fichiers d'initialisation
   */
  private void xForwardPageMain(HttpServletRequest pRequest, HttpServletResponse pResponse, HKspContextPage pContextPage) throws Exception {

    // The list holds each distinct InitApplicationURL value, added by the base init after its
    // first load attempt, whether that load succeeded or not.
    pContextPage.hGetUserVars().hAddVar("BootFiles", sListInitApp);
    sKsp.hProceedPage("InitAppMgr", pContextPage);
  }

  /**
   * Envoie la page dont l'url est précisé comme retour
   */
  private void xForwardPageRetour(String pPageRetour, String pMessage, HttpServletRequest pRequest, HttpServletResponse pResponse,
      HKspContextPage pContextPage) throws Exception {
    pContextPage.hGetUserVars().hAddVar("Message", pMessage);
    pContextPage.hGetUserVars().hAddVar("PageRetour", pPageRetour);
    sKsp.hProceedPage("Message", pContextPage);
  }

  /**
   * Indique si l'url fait partie des fichiers d'initialisation chargés par l'application
   */
  private static boolean xIsInitAppUrl(String pUrl) {
    // A missing "code" parameter counts as an unknown file.
    if (pUrl == null) return false;
    synchronized (sListInitApp) {
      return sListInitApp.contains(pUrl);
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

    try {
      cdAction = pRequest.getParameter("cdaction");
      if ((cdAction != null) && !cdAction.equals("")) {
        if (cdAction.equals("Read")) {
          // On lit un fichier Boot
          String urlstr = pRequest.getParameter("code");
          if (!xIsInitAppUrl(urlstr)) {
            contextPage.hGetUserVars().hAddVar("Message", "Fichier d'initialisation inconnu.");
            sKsp.hProceedPage("Message", contextPage);
            return;
          }
          // Drops the query part, so "boot.xml?SaxHandler=a.B" becomes "boot.xml"; the rest is
          // then opened as a URL as it stands.
          int idEgal = urlstr.indexOf('?');
          if (idEgal >= 0) {
            urlstr = urlstr.substring(0, idEgal);
          }
          InputStream is = new URL(urlstr).openStream();
          try {
            int nb = 0;
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte blocks until read returns no bytes; the finally block closes the
            // stream even if a write fails.
            do {
              nb = is.read(buffer);
              if (nb > 0) pResponse.getOutputStream().write(buffer, 0, nb);
            }
            while (nb > 0);
          }
          finally {
            is.close();
          }
        }
        else if (cdAction.equals("Execute")) {
          // On exécute un fichier Boot
          String urlExecute = pRequest.getParameter("code");
          if (!xIsInitAppUrl(urlExecute)) {
            contextPage.hGetUserVars().hAddVar("Message", "Fichier d'initialisation inconnu.");
            sKsp.hProceedPage("Message", contextPage);
            return;
          }
          // This does not go through the once-only guard of the base init, so a listed file can be
          // rerun any number of times; the path is resolved against WEB-INF and the handler is
          // taken from SaxHandler=.
          xExecuteInitAppUrl(urlExecute);

          // Reached only if execution did not throw; "pageretour" is passed to the message page as
          // its return target.
          xForwardPageRetour(pRequest.getParameter("pageretour"), "L'initialisation de '" + urlExecute + "' a été réalisée.", pRequest,
              pResponse, contextPage);
        }
        else {
          contextPage.hGetUserVars().hAddVar("Message", "CdAction '" + cdAction + "' inconnu.");
          sKsp.hProceedPage("Message", contextPage);
        }
      }
      else {
        xForwardPageMain(pRequest, pResponse, contextPage);
      }
    }
    catch(Exception e) {
      sKsp.hProceedPageError(e, contextPage);
      // On signale l'erreur dans la trace
      HLogMgr.hPublishException(e);
    }
  }
}
