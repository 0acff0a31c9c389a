package com.velvevo.src.feature.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Responsabilités des comptes sur les sources ({@link IRespAspect}).
 */
public class SrcFeatureResponsibility {

  /** Niveau du statut des responsabilités (voir {@link IRespAspect.SrcRespSt#getLevel()}). */
  public static final String DATAKEY_rspSt = FieldsCollectorBuilder.declareDataKey("rspSt");

  /**
   * @return les comptes qui tiennent la responsabilité pResp sur la source, null si la source ne
   * tient pas de responsabilités.
   */
  public static Collection<String> getUsersForResp(ISrcContent pSrc, String pResp) throws Exception {
    IRespAspect vAspect = pSrc.getAspect(IRespAspect.TYPE);
    if (vAspect == null) return null;
    List<String> vAccounts = new ArrayList<String>();
    Collection<IInvolvedUser> vUsers = vAspect.getInvolvedUsers();
    if (vUsers != null) {
      for (IInvolvedUser vUser : vUsers) {
        String[] vResps = vUser.getUserResponsibilities();
        if (vResps == null) continue;
        for (String vResp : vResps) {
          if (vResp.equals(pResp)) {
            vAccounts.add(vUser.getInvolvedAccount());
            break;
          }
        }
      }
    }
    return vAccounts;
  }
}
