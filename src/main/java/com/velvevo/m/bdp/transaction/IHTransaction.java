package com.velvevo.m.bdp.transaction;

/**
 * Transaction ouverte sur un workspace (ou sur une connexion du référentiel) : les écritures faites
 * dans la transaction sont validées par hCommit ou annulées par hRollback.
 */
public interface IHTransaction {

  /**
   * Only writes made in this transaction are committed.
   */
  public void hCommit() throws Exception;

  public void hRollback() throws Exception;
}
