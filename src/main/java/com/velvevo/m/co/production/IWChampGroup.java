package com.velvevo.m.co.production;

/**
 * Champ qui contient d'autres champs, rangés comme ses fils.
 */
public interface IWChampGroup extends IWChamp {

  /** Ajoute un champ fils. */
  public void hAddFils(IWChamp pFils) throws Exception;

  /** Premier champ fils de ce code, null s'il n'y en a pas. */
  public IWChamp hGetFils(String pCodeChampFils) throws Exception;
}
