package com.velvevo.m.bdp.item;

import java.util.Date;

/**
 * Une version de l'historique d'un item (dépôt en base) : id de la version, date de l'historisation,
 * date de l'enregistrement, version et utilisateur.
 */
public class HHistoItem {

  public int fIdHist = 0;

  public Date fTsHist = null;

  public Date fTsSave = null;

  public String fVersion = null;

  public String fUsr = null;

  public HHistoItem(int pIdHist, Date pTsHist, Date pTsSave, String pVersion, String pUsr) {
    // The Date arguments are stored as given, so later changes to them show here.
    fIdHist = pIdHist;
    fTsHist = pTsHist;
    fTsSave = pTsSave;
    fVersion = pVersion;
    fUsr = pUsr;
  }
}
