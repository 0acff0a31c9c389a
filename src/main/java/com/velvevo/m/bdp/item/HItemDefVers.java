package com.velvevo.m.bdp.item;

import java.util.Date;

/**
 * Spécialisation d'une définition pour tenir compte d'un processus de gestion
 * de version.
 */
public class HItemDefVers
extends HItemDef
implements IHItemDefVers {
  // Version ////////////////////////////////////////////////////////////////////
  /**
   * @todo pour l'instant c'est bcp trop ouvert. On laisse pour le moment un
   *       champ en texte libre faisant office de version.
   */
  public String fVersion = null;
  /**
   * Plain public fields, null until assigned; the getters and hSetUser below read and write them
   * without any check.
   */
  public String fComment = null;
  public Date fModifDt = null;
  public String fUsr = null;
  
  /**
   * The constructors only forward to HItemDef; the space/code variant derives fUri there.
   */
  public HItemDefVers(IHWorkspace pWsp, String pUri) {
    super(pWsp, pUri);
  }

  public HItemDefVers(IHWorkspace pWsp, String pSpace, String pCode) {
    super(pWsp, pSpace, pCode);
  }

  public HItemDefVers(IHWorkspace pWsp) {
    super(pWsp);
  }

  
  
  // Public methods //////////////////////////////////////////////////////////
   public final Date hGetModifDt() throws Exception {
    return fModifDt;
  }

  public final String hGetUser() {
    return fUsr;
  }

  public final String hGetVersion() {
    return fVersion;
  }

  public final String hGetVersionComment() {
    return fComment;
  }

  public final void hSetUser(String pUser) throws Exception {
    fUsr = pUser;
  }
  
}
