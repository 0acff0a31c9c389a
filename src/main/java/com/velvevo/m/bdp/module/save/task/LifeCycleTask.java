package com.velvevo.m.bdp.module.save.task;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LcTransition;
import eu.velvevo.wsp.lifecycle.LifeCycle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cycle de vie des tâches d'un type d'item, déclaré avec son module de sauvegarde
 * ({@link HModuleSaveTaskLoader}) : état par défaut et transitions, comme le service "lifeCycle" des
 * wsp. Une transition peut être déclenchée par un événement (ex : "triggerOnScheduler", le réveil de
 * la tâche à sa date). Les transitions s'exécutent dans un dialogue du service "lifeCycle" du wsp de
 * la tâche.
 */
public class LifeCycleTask extends LifeCycle {

  /** Evénement déclencheur des transitions qui en déclarent un, par code de transition. */
  protected Map<String, String> fEvents = new HashMap<String, String>();

  /** Transitions de chaque événement, dans l'ordre de leur déclaration (établies par initLifeCycle). */
  protected Map<String, List<LcTransition>> fTransitionsOnEvent = new HashMap<String, List<LcTransition>>();

  public LifeCycleTask() {
    super("lifeCycle");
  }

  /**
   * Ajoute une transition, déclenchée par l'événement pEvent (null pour aucun).
   */
  public void addTransition(LcTransition pTransition, String pEvent) {
    addTransition(pTransition);
    // Redeclaring a transition without an event clears the event it had.
    if (pEvent != null) fEvents.put(pTransition.getCodeTransition(), pEvent);
    else fEvents.remove(pTransition.getCodeTransition());
  }

  /**
   * Etablit, une fois les transitions déclarées, les transitions de chaque événement.
   */
  public void initLifeCycle() {
    // Rebuilt from scratch on each call, so it can be called again after more transitions are
    // declared.
    fTransitionsOnEvent.clear();
    for (LcTransition vTransition : fTransitions.values()) {
      String vEvent = fEvents.get(vTransition.getCodeTransition());
      // Transitions without an event are left out of every list.
      if (vEvent != null) fTransitionsOnEvent.computeIfAbsent(vEvent, k -> new ArrayList<LcTransition>()).add(vTransition);
    }
  }

  /**
   * @return la première transition de l'événement pEvent qui part de l'état courant de l'item, null
   * s'il n'y en a aucune.
   */
  public ILcTransition getTransitionOnEvent(String pEvent, IWspSrc pItem, IDialog pDialog) throws Exception {
    List<LcTransition> vTransitions = fTransitionsOnEvent.get(pEvent);
    // An unknown event, or any event before initLifeCycle has run, gives null.
    if (vTransitions == null) return null;
    String vState = getCurrentState(pItem);
    for (LcTransition vTransition : vTransitions) {
      // The first transition available from the current state wins; later ones with the same event
      // and state are never chosen.
      if (vTransition.isAvailableFrom(vState)) return vTransition;
    }
    return null;
  }
}
