package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.generator.IPage;

/**
 * Dialogue d'un agent de pages pendant la génération : la page qu'il produit, son agent et son
 * paramètre, avec lesquels les zones de la page sont calculées.
 */
public interface IAgtDialogPage extends IHDialog {

  public IWAgent getAgent();

  /** La page à produire. */
  public IPage getPage();

  /**
   * This is returned as Object, so its type is not fixed by this interface.
   */
  public Object getParam();
}
