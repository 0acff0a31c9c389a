package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.List;

/**
 * Source qui porte un état de cycle de vie (ex : "draft", "validated"), avec l'auteur et la date
 * de son dernier changement, et l'historique des états précédents.
 */
public interface ILifeCycleAspect {

  /**
   * Lookup key for getAspect, which yields null on sources without a life cycle (see
   * SrcFeatureLifeCycle.getLcState). updateLc keeps the left state in getHistory only when
   * pHistCurrent is true, and then lets pHistoCtrl, if not null, choose the history stored.
   */
  public static final ISrcAspectDef<ILifeCycleAspect> TYPE = new SrcAspectDef<ILifeCycleAspect>(ILifeCycleAspect.class).readMeta().writeProperties();

  /**
   * Contrôle de l'historique lors d'un changement d'état.
   */
  public static interface ILcHistoController {

    /**
     * @param pHistory l'historique, état quitté compris s'il y a été ajouté, du plus ancien au plus
     * récent.
     * @return l'historique à enregistrer (par exemple réduit à ses derniers états).
     */
    public List<ILifeCycleData> controlHistory(List<ILifeCycleData> pHistory) throws Exception;
  }

  /**
   * @return l'état courant, null ou vide si aucun n'a été donné.
   */
  public String getLcState() throws Exception;

  /**
   * @return le compte qui a donné l'état courant.
   */
  public String getLcBy() throws Exception;

  /**
   * @return la date (ms) de l'état courant.
   */
  public long getLcDate() throws Exception;

  /**
   * @return les états précédents, du plus ancien au plus récent.
   */
  public List<ILifeCycleData> getHistory() throws Exception;

  /**
   * Donne un nouvel état.
   * 
   * @param pHistCurrent vrai pour ajouter l'état quitté à l'historique.
   * @param pHistoCtrl contrôle de l'historique, ou null.
   */
  public void updateLc(String pNewState, long pDate, String pBy, boolean pHistCurrent, ILcHistoController pHistoCtrl) throws Exception;
}
