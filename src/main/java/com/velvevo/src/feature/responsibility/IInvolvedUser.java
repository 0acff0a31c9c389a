package com.velvevo.src.feature.responsibility;

/**
 * Compte impliqué sur une source, avec les responsabilités qu'il y tient.
 */
public interface IInvolvedUser {

  /**
   * @return le compte impliqué.
   */
  public String getInvolvedAccount();

  /**
   * @return les codes des responsabilités du compte sur la source.
   */
  public String[] getUserResponsibilities();

  /**
   * Replaces the whole array of responsibility codes held by the account.
   */
  public void setUserResponsibilities(String[] pResponsibilities);
}
