package com.velvevo.m.ge.agent.param;

import com.velvevo.m.co.agent.HADialog;

import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Dialog that exposes the values of a parameter entry to its page. fAgent must be an
 * HAgentParamEntry.
 */
public class HDialogParamEntry extends HADialog {

  public static String sPageResultat = "/comp/paramtext.jsp";

  /**
   * retourne la valeur de la chaine sous forme de texte
   * 
   * @return
   * @throws Exception
   */
  public String hGetParamValue() throws Exception {
    return ((HAgentParamEntry) fAgent).hGetParamValue(this);
  }

  /**
   * retourne true si la variable est personnalisée
   * 
   * @return
   * @throws Exception
   */
  public boolean hIsPersonnalized() throws Exception {
    return ((HAgentParamEntry) fAgent).hIsPersonnalized();
  }

  /***
   * retourne la valeur par défaut de la chaine
   * 
   * @return
   * @throws Exception
   */
  public String hGetParamDefaultValue() throws Exception {
    return ((HAgentParamEntry) fAgent).hGetParamDefaultValue(this);
  }

  /**
   * retourne l'erreur liée à la saisie du champ.
   */
  public String hGetParamError() throws Exception {
    return ((HAgentParamEntry) fAgent).hGetParamError(this);
  }

  /**
   * @see com.velvevo.m.co.agent.HADialog#wGetDefaultCdAction()
   */
  @Override
  protected String wGetDefaultCdAction() {
    // This dialog defines no actions, so the default action code is only a placeholder.
    return "NotUsed";
  }

  /**
   * @see com.velvevo.m.co.dialog.HDialog#getDialogResult(eu.velvevo.universe.execframe.IExecFrame)
   */
  public Object getDialogResult(IExecFrame aExecFrame) {
    // The result is an empty string rather than a page path.
    return "";
  }

}
