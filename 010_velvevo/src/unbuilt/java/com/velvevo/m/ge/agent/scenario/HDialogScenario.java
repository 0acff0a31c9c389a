/*
 * Writes navigation script for a scenario dialog by letting the scenario's nodes, taken from the
 * agent's WComposantScenario, handle next, previous and entry moves. Forward moves scan the nodes
 * in array order and backward moves scan them in reverse; the first node that writes script ends
 * the search. When no node takes the move, the parent export dialog's own next or previous step is
 * written instead.
 */
package com.velvevo.m.ge.agent.scenario;

import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.composant.scenario.WComposantScenario;
import com.velvevo.m.ge.composant.scenario.XNoeud;
import com.velvevo.m.ge.generateur.IDynamicFile;

public class HDialogScenario extends HADialogExport {

  /**
   * Aller au premier ressource
   */
  public static final String CDACTION_GOTOFIRST = "GoToFirst";

  @Override
  public final boolean hIsEqualExport(IWADialogExport pDialog) {
    return super.hIsEqualExport(pDialog);
  }

  protected String wGetDefaultCdAction() {
    return CDACTION_GOTOFIRST;
  }

  @Override
  public IDynamicFile hGetPageRes() {
    return null;
  }

  public Object hGetPageResultat() {
    return null;
  }

  /**
   * Getting the next step is routed to node navigation, so both calls share one scan.
   */
  @Override
  protected void wScriptGetNext(StringBuffer pSb) throws Exception {
    wScriptGoToNext(pSb);
  }

  @Override
  protected void wScriptGetPrec(StringBuffer pSb) throws Exception {
    wScriptGoToPrec(pSb);
  }

  /**
   * Calls the parent versions directly, since this class overrides wScriptGoToNext and
   * wScriptGoToPrec and calling those would rescan the nodes.
   */
  public void wScriptGoToFin(StringBuffer pSb, boolean pNext) throws Exception {
    if (pNext) {
      super.wScriptGoToNext(pSb);
    }
    else {
      super.wScriptGoToPrec(pSb);
    }
  }

  @Override
  protected void wScriptGoToNext(StringBuffer pSb) throws Exception {
    XNoeud[] lNoeuds = ((WComposantScenario) hGetAgent().hGetComposant()).hGetNoeuds();
    // Non-init nodes are offered the move first only when a previous dialog exists; a node returns
    // true once it has written script.
    if (fDialogPrec != null) {
      for (int i = 0; i < lNoeuds.length; i++) {
        if (lNoeuds[i].hGetType() != "init") {
          if (lNoeuds[i].wScriptGoToNext(pSb, this)) {
            return;
          }
        }
      }
    }
    for (int i = 0; i < lNoeuds.length; i++) {
      if (lNoeuds[i].hGetType() == "init") {
        if (lNoeuds[i].wScriptGoToNext(pSb, this)) {
          return;
        }
      }
    }
    // Fallback: the first node that is neither init nor final is entered directly, or asked for
    // its next step if that fails, and the scan stops there either way.
    for (int i = 0; i < lNoeuds.length; i++) {
      if (lNoeuds[i].hGetType() != "init" && lNoeuds[i].hGetType() != "final") {
        if (!lNoeuds[i].wScriptGoToNoeud(pSb, this, true)) {
          lNoeuds[i].wScriptGetNext(pSb, this);
        }
        return;
      }
    }
    wScriptGoToFin(pSb, true);
  }

  @Override
  protected void wScriptGoToPrec(StringBuffer pSb) throws Exception {
    // Mirror of wScriptGoToNext, scanning from the last node down to the first.
    XNoeud[] lNoeuds = ((WComposantScenario) hGetAgent().hGetComposant()).hGetNoeuds();
    if (fDialogPrec != null) {
      for (int i = lNoeuds.length - 1; i >= 0; i--) {
        if (lNoeuds[i].hGetType() != "init") {
          if (lNoeuds[i].wScriptGoToPrec(pSb, this)) {
            return;
          }
        }
      }
    }
    for (int i = lNoeuds.length - 1; i >= 0; i--) {
      if (lNoeuds[i].hGetType() == "init") {
        if (lNoeuds[i].wScriptGoToPrec(pSb, this)) {
          return;
        }
      }
    }
    for (int i = lNoeuds.length - 1; i >= 0; i--) {
      if (lNoeuds[i].hGetType() != "init" && lNoeuds[i].hGetType() != "final") {
        if (!lNoeuds[i].wScriptGoToNoeud(pSb, this, false)) {
          lNoeuds[i].wScriptGetPrec(pSb, this);
        }
        return;
      }
    }
    wScriptGoToFin(pSb, false);
  }

  @Override
  protected void wWriteScriptEntree(StringBuffer pSb) throws Exception {
    // Entry under GoToFirst skips the previous-dialog phase and starts from init nodes, then the
    // first ordinary node, then the end; other actions keep the parent entry script.
    if (HDialogScenario.CDACTION_GOTOFIRST.equals(hGetCdAction())) {
      XNoeud[] lNoeuds = ((WComposantScenario) fAgent.hGetComposant()).hGetNoeuds();
      for (int i = 0; i < lNoeuds.length; i++) {
        if (lNoeuds[i].hGetType() == "init") {
          if (lNoeuds[i].wScriptGoToNext(pSb, this)) {
            return;
          }
        }
      }
      for (int i = 0; i < lNoeuds.length; i++) {
        if (lNoeuds[i].hGetType() != "init" && lNoeuds[i].hGetType() != "final") {
          if (!lNoeuds[i].wScriptGoToNoeud(pSb, this, true)) {
            lNoeuds[i].wScriptGetNext(pSb, this);
          }
          return;
        }
      }
      wScriptGoToFin(pSb, true);
    }
    else {
      super.wWriteScriptEntree(pSb);
    }
  }
}
