/*
 * Dialog for source agents whose default action is GetSource and which yields no result of its
 * own.
 */
package com.velvevo.m.co.agent.source;

import com.velvevo.m.co.agent.HADialog;

import eu.velvevo.universe.execframe.IExecFrame;

public class HDialogSource extends HADialog {

  public static final String CDACTION_GETSOURCE = "GetSource";

  /* (non-Javadoc)
   * @see com.velvevo.m.co.agent.HADialog#wGetDefaultCdAction()
   */
  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_GETSOURCE;
  }

  /* (non-Javadoc)
   * @see com.velvevo.m.co.agent.HADialog#getDialogResult(eu.velvevo.universe.execframe.IExecFrame)
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    // Always null for this dialog.
    return null;
  }



}
