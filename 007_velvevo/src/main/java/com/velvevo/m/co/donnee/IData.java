package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Donnée d'un agent ou d'un service, évaluée pour un dialogue, un contexte (l'agent ou le
 * service) et des arguments.
 */
public interface IData {

  /** Niveau d'évaluation (1 fixe, 2 statique, 3 dynamique). */
  public int getLevel() throws Exception;

  public String getString(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public String getMime(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public Node getNode(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public String getUrlRes(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public boolean isResRef(IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  public void writeValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pArguments) throws Exception;

  /** Valeur calculée pour ce dialogue, ce contexte et ces arguments. */
  public IComputedData compute(IHDialog pDialog, Object pContext, Object pArguments, boolean pAsDom) throws Exception;
}
