/*
 * Keeps an item's life-cycle state in its own properties file in the workspace private data, and
 * parses that file afresh on every read. Readers such as getLcState, getHistory and
 * isTransitionInProgress each call xLoad. Writers (updateLc, and startTransition/endTransition
 * through xSetInProgress) hold the workspace monitor across load, change and xSave, so writers on
 * the same workspace cannot interleave. Each update rebuilds the history as contiguous indexed
 * keys.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.lifecycle.ILifeCycleData;
import com.velvevo.src.feature.lifecycle.ILifeCycleInProgressAspect;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * État de cycle de vie d'un item d'un workspace, avec son auteur, sa date, l'historique des états
 * quittés et la marque d'une transition en cours. Comme les rôles spécifiés (WspRolesSpecifier), il
 * est rangé dans les données privées du workspace, un fichier de propriétés par item
 * (/lifeCycle&lt;uri de l'item&gt;.properties) : clés "st", "by", "dt", "inProgress", et pour chaque
 * état de l'historique, du plus ancien au plus récent, "hist.&lt;rang&gt;.st", ".by" et ".dt".
 */
public class WspLifeCycle implements ILifeCycleAspect, ILifeCycleInProgressAspect {

  /**
   * Also the lock for every read-modify-write here. WspRespHolder and WspRolesSpecifier lock on
   * the same workspace object.
   */
  protected final HWorkspaceFs fWsp;

  protected final String fSrcUri;

  public WspLifeCycle(HWorkspaceFs pWsp, String pSrcUri) {
    fWsp = pWsp;
    fSrcUri = pSrcUri;
  }

  public String getLcState() throws Exception {
    return xLoad().getProperty("st");
  }

  public String getLcBy() throws Exception {
    return xLoad().getProperty("by");
  }

  /**
   * A missing "dt" gives 0; a non-numeric value throws NumberFormatException.
   */
  public long getLcDate() throws Exception {
    return Long.parseLong(xLoad().getProperty("dt", "0"));
  }

  public List<ILifeCycleData> getHistory() throws Exception {
    return xHistory(xLoad());
  }

  /**
   * With hist.0 and hist.1 stored, a current state "draft" and pHistCurrent true, the list grows
   * to three entries and "draft" is newest. pHistoCtrl may then return a different list, which is
   * written as-is.
   */
  public void updateLc(String pNewState, long pDate, String pBy, boolean pHistCurrent, ILcHistoController pHistoCtrl) throws Exception {
    synchronized (fWsp) {
      Properties vProps = xLoad();
      List<ILifeCycleData> vHistory = xHistory(vProps);
      String vCurrent = vProps.getProperty("st");
      if (pHistCurrent && vCurrent != null && vCurrent.length() > 0) {
        vHistory.add(new LcData(vCurrent, vProps.getProperty("by"), Long.parseLong(vProps.getProperty("dt", "0"))));
      }
      if (pHistoCtrl != null) vHistory = pHistoCtrl.controlHistory(vHistory);
      // Iterates over a fresh set of names, so removing keys inside the loop does not disturb it.
      // Clearing every old "hist." key means a shorter history leaves no stale indices behind.
      for (String vKey : vProps.stringPropertyNames()) {
        if (vKey.startsWith("hist.")) vProps.remove(vKey);
      }
      for (int i = 0; i < vHistory.size(); i++) {
        ILifeCycleData vData = vHistory.get(i);
        xSet(vProps, "hist." + i + ".st", vData.getLcState());
        xSet(vProps, "hist." + i + ".by", vData.getLcBy());
        xSet(vProps, "hist." + i + ".dt", Long.toString(vData.getLcDate()));
      }
      // A null pNewState or pBy removes the key instead of storing it, through xSet.
      xSet(vProps, "st", pNewState);
      xSet(vProps, "by", pBy);
      xSet(vProps, "dt", Long.toString(pDate));
      xSave(vProps);
    }
  }

  public void startTransition() throws Exception {
    xSetInProgress(true);
  }

  public void endTransition() throws Exception {
    xSetInProgress(false);
  }

  public boolean isTransitionInProgress() throws Exception {
    return Boolean.parseBoolean(xLoad().getProperty("inProgress"));
  }

  /**
   * Ending a transition removes the key rather than writing "false". Boolean.parseBoolean(null) is
   * false, so isTransitionInProgress reads a missing key as no transition.
   */
  protected void xSetInProgress(boolean pInProgress) throws Exception {
    synchronized (fWsp) {
      Properties vProps = xLoad();
      xSet(vProps, "inProgress", pInProgress ? "true" : null);
      xSave(vProps);
    }
  }

  /**
   * A null value must become a removal because Properties, a Hashtable, rejects null values.
   */
  protected static void xSet(Properties pProps, String pKey, String pValue) {
    if (pValue == null) pProps.remove(pKey);
    else pProps.setProperty(pKey, pValue);
  }

  protected List<ILifeCycleData> xHistory(Properties pProps) {
    List<ILifeCycleData> vHistory = new ArrayList<ILifeCycleData>();
    // Reads indices upward from 0 and stops at the first missing "hist.<i>.st". Any entries after
    // a gap are ignored.
    for (int i = 0; pProps.getProperty("hist." + i + ".st") != null; i++) {
      vHistory.add(new LcData(pProps.getProperty("hist." + i + ".st"), pProps.getProperty("hist." + i + ".by"), Long.parseLong(pProps.getProperty("hist." + i + ".dt", "0"))));
    }
    return vHistory;
  }

  protected ISrcNode xFile() throws Exception {
    // For fSrcUri "/sp/it.xml" this resolves "/lifeCycle/sp/it.xml.properties".
    return (ISrcNode) fWsp.getPrivateDataFolder("/lifeCycle" + fSrcUri + ".properties");
  }

  protected Properties xLoad() throws Exception {
    Properties vProps = new Properties();
    synchronized (fWsp) {
      ISrcNode vFile = xFile();
      // Only status 1 is read. Any other status yields empty properties, so an item with no file
      // has no state, no author and an empty history.
      if (vFile.getContentStatus() == 1) {
        try (InputStream vIn = vFile.newInputStream(false)) {
          vProps.load(vIn);
        }
      }
    }
    return vProps;
  }

  /**
   * Callers already hold the workspace lock. Status 0 means no file yet, so it is created before
   * being written.
   */
  protected void xSave(Properties pProps) throws Exception {
    ISrcNode vFile = xFile();
    if (vFile.getContentStatus() == 0) vFile.createAsFile();
    try (OutputStream vOut = vFile.newOutputStream(false)) {
      pProps.store(vOut, null);
    }
  }

  /** Un état de l'historique. */
  protected static class LcData implements ILifeCycleData {
    protected final String fState;
    protected final String fBy;
    protected final long fDate;

    protected LcData(String pState, String pBy, long pDate) {
      fState = pState;
      fBy = pBy;
      fDate = pDate;
    }

    public String getLcState() {
      return fState;
    }

    public String getLcBy() {
      return fBy;
    }

    public long getLcDate() {
      return fDate;
    }
  }
}
