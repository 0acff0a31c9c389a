package com.velvevo.src.act;

import com.velvevo.src.ISrcContent;

import java.util.Collection;

/**
 * Acte porté par une source (ex : une tâche) : un titre, une étape, et les contenus qu'il touche.
 */
public interface IAct {

  /**
   * Étape d'un acte.
   */
  public static enum ActStage {
    /** L'acte est à venir : le planificateur le réveille à sa date. */
    forthcoming
  }

  /**
   * @return l'identifiant de l'acte.
   */
  public String getActId();

  /**
   * Title shown for the act. setActTitle replaces it.
   */
  public String getActTitle();

  public void setActTitle(String pTitle);

  /**
   * forthcoming is the only declared stage. It marks an act that the scheduler wakes at its date.
   */
  public ActStage getActStage();

  public void setActStage(ActStage pStage);

  /**
   * @return la date (ms) sur laquelle les actes sont triés.
   */
  public long getActSortingDt();

  /**
   * @return les contenus touchés par l'acte.
   */
  public Collection<IActTouchedContent> getActTouchedContents();

  /**
   * @return le contenu touché d'id pSrcId, null si l'acte ne le touche pas.
   */
  public IActTouchedContent getActTouchedContent(String pSrcId);

  /**
   * Ajoute pContent aux contenus touchés par l'acte.
   */
  public void putActTouchedContent(ISrcContent pContent);

  /**
   * Retire le contenu d'id pSrcId des contenus touchés par l'acte.
   */
  public void removeActTouchedContent(String pSrcId);
}
