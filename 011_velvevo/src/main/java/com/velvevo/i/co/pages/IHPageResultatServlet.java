package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page résultat d'un dialogue qui écrit elle-même la réponse HTTP (en-têtes, statut et corps), au
 * lieu d'un renvoi vers une page JSP.
 */
public interface IHPageResultatServlet {

  void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;

}
