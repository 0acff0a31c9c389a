package com.velvevo.src.feature.tasks;

import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.act.IAct;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.responsibility.IInvolvedUser;

import java.util.Collection;

/**
 * Source qui est une tâche : un acte avec une échéance, une date et un auteur d'achèvement, et les
 * comptes impliqués avec leurs responsabilités.
 */
public interface ISrcTask extends IAct, ISrcContent {

  /**
   * Key for getAspect; declared to read metadata and write properties.
   */
  public static final ISrcAspectDef<ISrcTask> TYPE = new SrcAspectDef<ISrcTask>(ISrcTask.class).readMeta().writeProperties();

  /**
   * @return l'échéance (ms), 0 si aucune.
   */
  public long getDeadline();

  /**
   * @return le nom du contenu de la tâche (celui de son nœud), nom de téléchargement de son flux.
   */
  public String getContentName();

  /**
   * 0 clears the deadline, the "none" value getDeadline reports.
   */
  public void setDeadline(long pDt);

  /**
   * @return la date (ms) d'achèvement, 0 si la tâche n'est pas achevée.
   */
  public long getCompletedDt();

  /**
   * 0 means not completed, as getCompletedDt reports.
   */
  public void setCompletedDt(long pDt);

  /**
   * @return le compte qui a achevé la tâche.
   */
  public String getCompletedBy();

  /**
   * The account reported by getCompletedBy; it is stored apart from the completion date.
   */
  public void setCompletedBy(String pBy);

  /**
   * @return les comptes impliqués dans la tâche.
   */
  public Collection<IInvolvedUser> getInvolvedUsers();

  /**
   * @return le compte impliqué pAccount, null s'il ne l'est pas.
   */
  public IInvolvedUser getInvolvedUser(String pAccount);

  /**
   * Ajoute et retire des responsabilités à un compte (impliqué s'il ne l'était pas, retiré s'il n'en
   * tient plus aucune).
   * 
   * @param pRespToAdd responsabilités à ajouter, ou null.
   * @param pRespToRemove responsabilités à retirer, ou null.
   */
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove);

  /**
   * Retire le compte pAccount des comptes impliqués.
   */
  public void removeInvolvedUser(String pAccount);
}
