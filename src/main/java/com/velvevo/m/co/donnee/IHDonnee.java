package com.velvevo.m.co.donnee;

import com.velvevo.m.co.dialog.IHDialog;

import java.io.Writer;

/**
 * Donnée évaluée pour un dialogue, un contexte (agent ou service) et un argument.
 */
public interface IHDonnee {

  /** Donnée vide, la même instance que IHDonneeCalculate.NULL. */
  public static final IHDonnee NULL = (IHDonnee) IHDonneeCalculate.NULL;

  /** Niveau d'évaluation (1 fixe, 2 statique, 3 dynamique). */
  public int hGetLevel() throws Exception;

  /**
   * Text of the value for this dialogue, this context (agent or service) and this argument.
   */
  public String hGetValue(IHDialog pDialog, Object pContext, Object pArgument) throws Exception;

  public String hGetMime(IHDialog pDialog, Object pContext, Object pArgument) throws Exception;

  /**
   * Only meaningful when hIsRessourceRef is true.
   */
  public String hGetUrlRessource(IHDialog pDialog, Object pContext, Object pArgument) throws Exception;

  public boolean hIsRessourceRef(IHDialog pDialog, Object pContext, Object pArgument) throws Exception;

  public void hWriteValue(Writer pWriter, IHDialog pDialog, Object pContext, Object pArgument) throws Exception;

  /** Valeur calculée pour ce dialogue, ce contexte et cet argument. */
  public IHDonneeCalculate hCalculate(IHDialog pDialog, Object pContext, Object pArgument) throws Exception;
}
