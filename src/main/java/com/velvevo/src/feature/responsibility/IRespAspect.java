package com.velvevo.src.feature.responsibility;

import com.velvevo.m.co.user.IUser;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Collection;

/**
 * Source qui tient la liste des comptes impliqués sur elle et de leurs responsabilités.
 */
public interface IRespAspect {

  /**
   * Reading the list needs metadata, and updateInvolvedUser changes the source, hence readMeta
   * plus writeProperties.
   */
  public static final ISrcAspectDef<IRespAspect> TYPE = new SrcAspectDef<IRespAspect>(IRespAspect.class).readMeta().writeProperties();

  /**
   * Statut des responsabilités d'une source au regard des règles de son espace.
   */
  public static enum SrcRespSt {
    /** Pas de responsabilités sur la source. */
    undefined(0),
    /** Toutes les règles sont respectées. */
    Ok(1),
    /** Au moins une règle n'est pas respectée. */
    Error(2);

    /**
     * This is the value stored under DATAKEY_rspSt. The order undefined 0 < Ok 1 < Error 2 lets
     * severities be compared as numbers.
     */
    protected final int fLevel;

    SrcRespSt(int pLevel) {
      fLevel = pLevel;
    }

    /**
     * @return le niveau du statut, croissant avec sa gravité.
     */
    public int getLevel() {
      return fLevel;
    }
  }

  /**
   * @return les comptes impliqués.
   */
  public Collection<IInvolvedUser> getInvolvedUsers() throws Exception;

  /**
   * Ajoute et retire des responsabilités à un compte (impliqué s'il ne l'était pas, retiré s'il n'en
   * tient plus aucune).
   * 
   * @param pRespToAdd responsabilités à ajouter, ou null.
   * @param pRespToRemove responsabilités à retirer, ou null.
   */
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) throws Exception;

  /**
   * @return le statut des responsabilités de la source.
   */
  public SrcRespSt getRespStatus() throws Exception;
}
