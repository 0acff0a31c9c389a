package com.velvevo.src.feature.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.IFieldsCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsabilités des comptes sur les sources ({@link IRespAspect}).
 */
public class SrcFeatureResponsibility {

  /** Niveau du statut des responsabilités (voir {@link IRespAspect.SrcRespSt#getLevel()}). */
  public static final String DATAKEY_rspSt = FieldsCollectorBuilder.declareDataKey("rspSt");

  /** Les comptes impliqués : par compte, la liste de ses responsabilités. */
  public static final String DATAKEY_rspUsers = FieldsCollectorBuilder.declareDataKey("rspUsers");

  /**
   * Renseigne les champs des responsabilités demandés et pas encore renseignés, si la source tient
   * des responsabilités.
   */
  public static void fillFields(ISrcContent pSrc, IFieldsCollector pCollector) throws Exception {
    IRespAspect vAspect = pSrc.getAspect(IRespAspect.TYPE);
    if (vAspect == null) return;
    pCollector.startIterate();
    for (String vKey = pCollector.nextUnfilledDataKey(); vKey != null; vKey = pCollector.nextUnfilledDataKey()) {
      // Keys are compared with ==. This only works if the collector hands back the very String
      // instances created by declareDataKey.
      if (vKey == DATAKEY_rspSt) {
        IRespAspect.SrcRespSt vSt = vAspect.getRespStatus();
        // A null status leaves the key unfilled.
        if (vSt != null) pCollector.setData(vKey, vSt.getLevel());
      } else if (vKey == DATAKEY_rspUsers) {
        // LinkedHashMap keeps accounts in the order getInvolvedUsers gives them. A repeated
        // account keeps its first position but takes its last responsibilities.
        Map<String, List<String>> vUsers = new LinkedHashMap<String, List<String>>();
        for (IInvolvedUser vUser : vAspect.getInvolvedUsers()) vUsers.put(vUser.getInvolvedAccount(), Arrays.asList(vUser.getUserResponsibilities()));
        pCollector.setData(vKey, vUsers);
      }
    }
  }

  /**
   * @return les comptes qui tiennent la responsabilité pResp sur la source, null si la source ne
   * tient pas de responsabilités.
   */
  public static Collection<String> getUsersForResp(ISrcContent pSrc, String pResp) throws Exception {
    IRespAspect vAspect = pSrc.getAspect(IRespAspect.TYPE);
    // null means the source has no responsibilities aspect. An empty list means the aspect exists
    // but no account holds pResp.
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
            // An account is listed once even if its array holds pResp twice.
            break;
          }
        }
      }
    }
    return vAccounts;
  }
}
