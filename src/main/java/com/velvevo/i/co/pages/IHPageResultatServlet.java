package com.velvevo.i.co.pages;

import com.velvevo.m.co.dialog.IHDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Résultat d'un dialogue qui écrit lui-même la réponse http.
 */
public interface IHPageResultatServlet {

  /**
   * Ecrit la réponse du dialogue.
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pRequest, HttpServletResponse pResponse) throws Exception;
}
