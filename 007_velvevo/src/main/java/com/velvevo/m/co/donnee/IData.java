package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée d'un service ou d'un agent : une valeur (texte, noeud, ressource) évaluée pour un dialogue
 * et ses contextes.
 */
public interface IData {

  /** Valeur évaluée une fois pour le dialogue et les contextes donnés. */
  public IComputedData compute(IHDialog pDialog, Object pContext, Object pContextDefault, boolean pDebug) throws Exception;

  /** Niveau de calcul de la donnée (1 : valeur fixe ; plus élevé : dépend du dialogue). */
  public int getLevel() throws Exception;

  public String getString(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  public Node getNode(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Type mime de la valeur. */
  public String getMime(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Vrai si la valeur est une ressource désignée par une url. */
  public boolean isResRef(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  /** Url de la ressource, pour une valeur qui en est une. */
  public String getUrlRes(IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pContextDefault) throws Exception;
}
