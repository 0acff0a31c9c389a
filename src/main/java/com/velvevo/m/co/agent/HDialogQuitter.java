package com.velvevo.m.co.agent;

import com.velvevo.m.co.dialog.IHDialog;

/**
 * Dialogue de sortie d'un agent (action "Quit" d'un dialogue d'agent) : il reprend l'agent, le
 * contexte et la hiérarchie du dialogue quitté et termine l'enchaînement des dialogues, sans page
 * résultat.
 */
public class HDialogQuitter extends HADialog {

  public static final String CDACTION_QUIT = "Quit";

  public HDialogQuitter(HADialog pDialogQuitte) {
    // The agent is copied from the dialog left rather than created by the agent's hNewDialog, so
    // the component's declared dialog class does not apply.
    fAgent = pDialogQuitte.fAgent;
    hInitFromDialogPrec(pDialogQuitte);
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_QUIT;
  }

  /** Quit garde ce dialogue, qui clôt l'enchaînement ; les autres actions sont celles de tout agent. */
  @Override
  protected IHDialog xExecute() throws Exception {
    // Quit returns this dialog with no further processing.
    if (CDACTION_QUIT.equals(hGetCdAction())) return this;
    return super.xExecute();
  }
}
