/*
 * Stores, per item, each involved account's responsibility names as one property in a private-data
 * file. Every call reloads the file. getInvolvedUsers turns each key into an InvolvedUser.
 * updateInvolvedUser and InvolvedUser.setUserResponsibilities both load under the workspace lock
 * and save through xSet, which rewrites the whole file. getRespStatus does not read the file: it
 * asks the workspace's responsibilities service and falls back to undefined.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.co.user.IUser;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.wspsvc.responsibility.WspSvcResp;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Responsabilités des comptes sur un item d'un workspace (aspect {@link IRespAspect} de l'item). Comme
 * ses rôles ({@link WspRolesSpecifier}), elles sont rangées dans les données privées du workspace, un
 * fichier de propriétés par item (/resps&lt;uri de l'item&gt;.properties) : par compte impliqué, ses
 * responsabilités séparées par des virgules. Le statut des responsabilités est celui que donnent les
 * règles du service "responsibilities" du workspace.
 */
public class WspRespHolder implements IRespAspect {

  protected final HWorkspaceFs fWsp;

  protected final ISrcNode fItem;

  public WspRespHolder(HWorkspaceFs pWsp, ISrcNode pItem) {
    fWsp = pWsp;
    fItem = pItem;
  }

  @Override
  public Collection<IInvolvedUser> getInvolvedUsers() throws Exception {
    Properties vResps = xLoad();
    List<IInvolvedUser> vUsers = new ArrayList<IInvolvedUser>();
    // Every property key is an account; the resulting order is whatever stringPropertyNames
    // yields.
    for (String vAccount : vResps.stringPropertyNames()) vUsers.add(new InvolvedUser(vAccount, xSplit(vResps.getProperty(vAccount))));
    return vUsers;
  }

  @Override
  public void updateInvolvedUser(IUser pUser, String[] pRespToAdd, String[] pRespToRemove) throws Exception {
    synchronized (fWsp) {
      Properties vResps = xLoad();
      // LinkedHashSet keeps existing names in order and drops duplicates. Example: stored "a,b",
      // add ["c","a"], remove ["b"] gives "a,c".
      Set<String> vUserResps = new LinkedHashSet<String>(Arrays.asList(xSplit(vResps.getProperty(pUser.getAccount()))));
      if (pRespToAdd != null) vUserResps.addAll(Arrays.asList(pRespToAdd));
      // Removal runs after addition, so a name given in both arrays ends up absent.
      if (pRespToRemove != null) vUserResps.removeAll(Arrays.asList(pRespToRemove));
      // An emptied set removes the account entirely, which drops it from getInvolvedUsers.
      xSet(vResps, pUser.getAccount(), vUserResps.toArray(new String[vUserResps.size()]));
    }
  }

  @Override
  public SrcRespSt getRespStatus() throws Exception {
    // Without the responsibilities service there are no rules to apply, so the status is
    // undefined.
    WspSvcResp vSvc = (WspSvcResp) fWsp.getService(WspSvcResp.SVCCODE_responsibilities);
    return vSvc != null ? vSvc.getSrcRespStatus(fItem) : SrcRespSt.undefined;
  }

  protected ISrcNode xFile() throws Exception {
    return (ISrcNode) fWsp.getPrivateDataFolder("/resps" + fItem.getSrcUri() + ".properties");
  }

  protected Properties xLoad() throws Exception {
    Properties vResps = new Properties();
    synchronized (fWsp) {
      ISrcNode vFile = xFile();
      if (vFile.getContentStatus() == 1) {
        try (InputStream vIn = vFile.newInputStream(false)) {
          vResps.load(vIn);
        }
      }
    }
    return vResps;
  }

  /** Le compte ne tenant plus aucune responsabilité n'est plus impliqué. */
  protected void xSet(Properties pResps, String pAccount, String[] pUserResps) throws Exception {
    // Saves the whole file on each call, so callers must hold the workspace lock and pass
    // properties they loaded under it.
    if (pUserResps.length == 0) pResps.remove(pAccount);
    else pResps.setProperty(pAccount, String.join(",", pUserResps));
    ISrcNode vFile = xFile();
    try (OutputStream vOut = vFile.newOutputStream(false)) {
      pResps.store(vOut, null);
    }
  }

  protected static String[] xSplit(String pResps) {
    // Null or empty gives no names. String.split drops trailing empty strings, so "a,b," yields
    // two names.
    return pResps == null || pResps.isEmpty() ? new String[0] : pResps.split(",");
  }

  /**
   * Un compte impliqué : changer ses responsabilités les enregistre.
   */
  protected class InvolvedUser implements IInvolvedUser {
    protected final String fAccount;
    protected String[] fResps;

    protected InvolvedUser(String pAccount, String[] pResps) {
      fAccount = pAccount;
      fResps = pResps;
    }

    @Override
    public String getInvolvedAccount() {
      return fAccount;
    }

    @Override
    public String[] getUserResponsibilities() {
      return fResps;
    }

    @Override
    public void setUserResponsibilities(String[] pResponsibilities) {
      fResps = pResponsibilities;
      try {
        synchronized (fWsp) {
          // Reloads instead of reusing the snapshot this object came from, so accounts changed by
          // others since then are kept.
          xSet(xLoad(), fAccount, pResponsibilities);
        }
      } catch (Exception e) {
        // The interface method declares no checked exception, so a failed save is logged and
        // rethrown unchecked.
        throw TunneledException.wrap(LogMgr.addMessage(e, "Responsibilities of '" + fAccount + "' on '" + fItem.getSrcUri() + "' not saved."));
      }
    }
  }
}
