package com.velvevo.m.bdp.item;

/**
 * Spécialisation d'une définition pour tenir compte d'une référence vers une
 * ressource extérieure.
 */
public class HItemDefVersRes
extends HItemDefVers {
  /**
   * These start at -1 and false; nothing in this class assigns them.
   */
  public int fLength = -1;
  public boolean fIsFolder = false;

  // Public methods //////////////////////////////////////////////////////////
  public HItemDefVersRes(IHWorkspace pWsp, String pUri) {
    super(pWsp, pUri);
  }

  public HItemDefVersRes(IHWorkspace pWsp, String pSpace, String pCode) {
    super(pWsp, pSpace, pCode);
  }

  public HItemDefVersRes(IHWorkspace pWsp) {
    super(pWsp);
  }

}
