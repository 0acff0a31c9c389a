package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

/**
 * Résolveur d'inclusions dynamiques : remplace, dans une page générée, une marque d'inclusion par
 * son contenu.
 */
public interface IInclResolver {

  /**
   * Ecrit dans pWriter le contenu de l'inclusion pIncl, calculé pour le dialogue pDialog.
   * @return true si ce résolveur a traité l'inclusion, false pour la laisser aux suivants.
   */
  public boolean resolveIncl(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception;
}
