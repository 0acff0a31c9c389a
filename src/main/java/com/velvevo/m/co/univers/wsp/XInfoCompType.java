package com.velvevo.m.co.univers.wsp;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.util.ArrayList;
import java.util.List;

/**
 * Informations du gestionnaire de contenu sur un type de composant : sa feuille de comportement et
 * les ressources qu'elle utilise, avec leurs dates à la lecture (un type est relu quand l'une
 * d'elles a changé), ses dossiers de référence (alias "bs:" et "bsco:") et son jeu de types.
 */
public class XInfoCompType {

  /** Jeu de types de composant auquel appartient le type. */
  public CompTypeSet fCompTypeSet = null;

  /** Feuille de comportement du type. */
  public ISrcNode fSourceFc = null;

  /** Date de la feuille à sa lecture, -1 si elle n'a pas été lue. */
  public long fSourceFcLastModif = -1;

  /** Ressources (ISrcNode) utilisées par la feuille ; null si aucune. */
  public List fSourceResUsed = null;

  /** Date de chaque ressource de fSourceResUsed (même indice) quand elle a été retenue. */
  public long[] fSourceResUsedLastModif = null;

  /** Uri de référence de la feuille (alias "bs:"). */
  public String fUrlSourceReFc = null;

  /** Uri du dossier commun du jeu (alias "bsco:"). */
  public String fUrlSourceReFo = null;

  public XInfoCompType() {
  }

  /**
   * Ajoute une ressource (uri dans l'espace des sources) aux ressources utilisées si elle n'y est
   * pas déjà, avec sa date actuelle.
   */
  public synchronized void hAddSourceResUsed(String pUriRes) throws Exception {
    if (fSourceResUsed == null) {
      fSourceResUsed = new ArrayList();
      fSourceResUsedLastModif = new long[0];
    } else {
      for (int i = 0; i < fSourceResUsed.size(); i++) {
        if (((ISrcNode) fSourceResUsed.get(i)).getSrcUri().equals(pUriRes)) return;
      }
    }
    ISrcNode vRes = SrcFeaturePaths.findNodeByPath(fCompTypeSet.fContenuMgr.fUnivers.hGetEspaceSources(), pUriRes, false);
    long[] vDates = new long[fSourceResUsedLastModif.length + 1];
    System.arraycopy(fSourceResUsedLastModif, 0, vDates, 0, fSourceResUsedLastModif.length);
    vDates[vDates.length - 1] = vRes.getLastModifWithChildren();
    fSourceResUsed.add(vRes);
    fSourceResUsedLastModif = vDates;
  }

  /** La feuille vient d'être lue : sa date est retenue. */
  public synchronized void setLoaded() throws Exception {
    fSourceFcLastModif = fSourceFc.getLastModifWithChildren();
  }

  /** Oublie la lecture précédente de la feuille (avant de la relire). */
  public synchronized void reset() {
    fSourceFcLastModif = -1;
    fSourceResUsed = null;
    fSourceResUsedLastModif = null;
  }
}
