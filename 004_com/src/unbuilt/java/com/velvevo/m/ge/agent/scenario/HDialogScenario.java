package com.velvevo.m.ge.agent.scenario;

import com.velvevo.m.ge.agent.HADialogExport;
import com.velvevo.m.ge.composant.scenario.WComposantScenario;
import com.velvevo.m.ge.composant.scenario.XNoeud;
import com.velvevo.m.ge.generator.IDynamicFile;

import eu.velvevo.universe.execframe.IExecFrame;

/**
 * Dialog of a scenario. Navigation goes through the nodes of the scenario component instead of a
 * linear sequence of pages.
 */
public class HDialogScenario extends HADialogExport {

  public final static String CDACTION_GOTOFIRST = "GoToFirst";

  @Override
  public IDynamicFile getResultFile() {
    return null;
  }

  @Override
  public Object getDialogResult(IExecFrame aExecFrame) {
    return null;
  }

  @Override
  protected String wGetDefaultCdAction() {
    return CDACTION_GOTOFIRST;
  }

  /**
   * Next and previous are worked out by the scenario's own route, not by the parent class.
   */
  @Override
  protected void wScriptGetNext(StringBuilder aHtmlOut) throws Exception {
    wScriptGoToNext(aHtmlOut);
  }

  @Override
  protected void wScriptGetPrec(StringBuilder aHtmlOut) throws Exception {
    wScriptGoToPrec(aHtmlOut);
  }

  /**
   * Sortie du scénario : vers la page suivante (isRead) ou la page précédente,
   * selon le parcours de la classe parente.
   */
  public void wScriptGoToFin(StringBuilder aHtmlOut, boolean isRead) throws Exception {
    // The parent class's methods are called here, not this class's overrides. Calling the
    // overrides would start the scenario route again instead of leaving it.
    if (isRead) {
      super.wScriptGoToNext(aHtmlOut);
    } else {
      super.wScriptGoToPrec(aHtmlOut);
    }
  }

  /**
   * The route is tried in order: following nodes (only when there is a previous dialog), then init
   * nodes, then the first node that is neither init nor final. If none of these apply, the
   * scenario is left.
   */
  @Override
  protected void wScriptGoToNext(StringBuilder aHtmlOut) throws Exception {
    XNoeud[] noeuds = ((WComposantScenario) hGetAgent().hGetComposant()).hGetNoeuds();
    // on recherche ses descendants
    // veut ici parcourir le scenario et pour chaque noeud initial le parcourir à la
    // recherche du premier episode non vu
    if (fDialogPrec != null) {
      // on a une page d'apres. Regardons si on trouve une suite non lue.
      for (int i = 0; i < noeuds.length; i++) {
        if (noeuds[i].hGetType() != "init") {
          if (noeuds[i].wScriptGoToNext(aHtmlOut, this)) return;
        }
      }
    }
    // pas de page apres ou toutes les pages apres lues : allons au début d'une nouvelle serie
    for (int i = 0; i < noeuds.length; i++) {
      if (noeuds[i].hGetType() == "init") {
        if (noeuds[i].wScriptGoToNext(aHtmlOut, this)) return;
      }
    }
    // aucune série : allons au premier episode ou au fin (cas quand il y a une page post-scenario)
    for (int i = 0; i < noeuds.length; i++) {
      // Only the first such node is used, and the method returns even if that node had no episode.
      if (noeuds[i].hGetType() != "init" && noeuds[i].hGetType() != "final") {
        if (!noeuds[i].wScriptGoToNoeud(aHtmlOut, this, true)) {
          // si pas d'épisodes go a la fin
          noeuds[i].wScriptGetNext(aHtmlOut, this);
        }
        return;
      }
    }
    // Pas d'épisodes, allons en fin de scénario
    wScriptGoToFin(aHtmlOut, true);
  }

  /**
   * This mirrors wScriptGoToNext, walking the nodes from last to first and leaving the scenario
   * backwards.
   */
  @Override
  protected void wScriptGoToPrec(StringBuilder aHtmlOut) throws Exception {
    // on cherche à revenir en arrière.
    XNoeud[] noeuds = ((WComposantScenario) hGetAgent().hGetComposant()).hGetNoeuds();
    if (fDialogPrec != null) {
      // on a une page d'avant. Regardons si on trouve un traité.
      for (int i = noeuds.length - 1; i >= 0; i--) {
        if (noeuds[i].hGetType() != "init") {
          if (noeuds[i].wScriptGoToPrec(aHtmlOut, this)) return;
        }
      }
    }
    // pas de page avant ou tous les items avant sont non traité :
    for (int i = noeuds.length - 1; i >= 0; i--) {
      if (noeuds[i].hGetType() == "init") {
        if (noeuds[i].wScriptGoToPrec(aHtmlOut, this)) return;
      }
    }
    // aucune série: allons au dernier episode ou au debut (cas a gérer si post-scenario)
    for (int i = noeuds.length - 1; i >= 0; i--) {
      if (noeuds[i].hGetType() != "init" && noeuds[i].hGetType() != "final") {
        if (!noeuds[i].wScriptGoToNoeud(aHtmlOut, this, false)) {
          // si pas d'épisodes on va au début du premier episode.
          noeuds[i].wScriptGetPrec(aHtmlOut, this);
        }
        return;
      }
    }
    // Pas d'épisodes, allons au debut
    wScriptGoToFin(aHtmlOut, false);
  }



  @Override
  protected void wWriteScriptEntree(StringBuilder aHtmlOut) throws Exception {
    // GoToFirst ignores the previous dialog. It starts directly at the init nodes, then at the
    // first episode node.
    if (CDACTION_GOTOFIRST.equals(hGetCdAction())) {
      XNoeud[] noeuds = ((WComposantScenario) this.fAgent.hGetComposant()).hGetNoeuds();
      // comme GoToNext mais on ne regarde pas le modele (on commence au début du scenario qui peut être
      // une page a lire avant regarder l'épisode ou le premier episode)
      for (int i = 0; i < noeuds.length; i++) {
        if (noeuds[i].hGetType() == "init") {
          if (noeuds[i].wScriptGoToNext(aHtmlOut, this)) return;
        }
      }
      for (int i = 0; i < noeuds.length; i++) {
        // aucune série : allons au premier episode ou au fin (cas quand il y a une page post-scenario)
        if (noeuds[i].hGetType() != "init" && noeuds[i].hGetType() != "final") {
          if (!noeuds[i].wScriptGoToNoeud(aHtmlOut, this, true)) {
            // si pas d'épisodes go a la fin
            noeuds[i].wScriptGetNext(aHtmlOut, this);
          }
          return;
        }
      }
      // Pas d'épisodes, allons en fin de scénario
      wScriptGoToFin(aHtmlOut, true);
    } else {
      super.wWriteScriptEntree(aHtmlOut);
    }
  }

}
