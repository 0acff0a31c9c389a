/*
 * Handles one HTTP request on the statistics service. The action code picks one of four actions:
 * refresh the stats, refresh them up to the current time, reload the stat definitions, or render a
 * view. xExecute reaches the StatBuilder through the owning WServiceStat. The request parameters
 * reach it through the HInitParamsGeneric that hGetParamsInitializer hands out, so those
 * parameters must be filled before xExecute runs. The outcome is left in fPageResultat for
 * hGetPageResultat: a stream with its MIME type for a found view, a 404 error when the view is
 * missing, and a plain 200 status for the other actions.
 */
package com.velvevo.m.co.service.stat;

import com.velvevo.m.co.dialog.HInitParamsGeneric;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatError;
import com.velvevo.m.co.dialog.webdav.WResultatGet;
import com.velvevo.m.co.dialog.webdav.WResultatSimpleStatus;
import com.velvevo.m.co.service.HSDialog;
import com.velvevo.m.eventlog.stat.PeriodType;
import com.velvevo.m.eventlog.stat.viewer.IView;
import com.velvevo.m.eventlog.stat.viewer.StatViewer;
import com.velvevo.s.fw.log.HLogMgr;

/**
 * Dialog de service stat. Correspond à une requêtes HTTP sur le service stat. 
 */
public class HSDialogStat extends HSDialog {

  /**
   * Action codes are compared with equals in xExecute, so matching is case-sensitive; Refresh is
   * also the default action.
   */
  public static final String CDACTION_REFRESH = "Refresh";
  public static final String CDACTION_REFRESHTONOW = "RefreshToNow";
  public static final String CDACTION_RELOADSTATDEF = "ReloadStatDef";
  public static final String CDACTION_SHOWVIEW = "ShowView";
  
  /**
   * Request parameter names read from fParams in the ShowView branch; base and basevalue are read
   * as lists of values rather than single values.
   */
  public static final String PARAM_CDSTAT = "cdstat";
  public static final String PARAM_CDVIEW = "cdview";
  public static final String PARAM_PERIOD = "period";
  public static final String PARAM_BASE = "base";
  public static final String PARAM_BASEVALUE = "basevalue";
  public static final String PARAM_TIMESTAMP = "timestamp";
  
  /**
   * Filled by whoever calls hGetParamsInitializer, since that method returns this same instance.
   */
  protected HInitParamsGeneric fParams = new HInitParamsGeneric();
  /**
   * Stays null until xExecute sets it; only ShowView sets a specific result, and the other actions
   * fall back to a 200 status.
   */
  protected Object fPageResultat = null;
  
  public HSDialogStat(WServiceStat pService) {
    super(pService);
  }


  @Override
  public final Object hGetPageResultat() {
    return fPageResultat;
  }
  
  
  
  public final boolean hNeedAuthentification(){
    try {
      // Authentication is waived only when the configured value is N, in any letter case; any
      // other value, including null, keeps it required.
      return !"N".equalsIgnoreCase(((WServiceStat) fService).hGetNeedAuthentification().hGetValue(this, fService, null));
    } catch (Exception t){
      HLogMgr.hPublishException(t); // Le fait que l'authentification n'aboutisse pas empêche quiconque de voir les stats.
    }
    // Any failure while reading the setting falls back to requiring authentication.
    return true;
  }

  
  // Programmation du service

  @Override
  protected final String wGetDefaultCdAction() {
    return CDACTION_REFRESH;
  }

  @Override
  protected final IHDialog xExecute() throws Exception {
    IHDialog _agentResult = this;
    // Refresh and RefreshToNow differ only in the boolean passed to updateStats; an unknown action
    // code runs no branch and ends with a 200 status.
    if (hGetCdAction().equals(CDACTION_REFRESH)) {
      ((WServiceStat) fService).hGetStatBuilder().updateStats(false);
    } else if(hGetCdAction().equals(CDACTION_REFRESHTONOW)) {
      ((WServiceStat) fService).hGetStatBuilder().updateStats(true);
    } else if(hGetCdAction().equals(CDACTION_RELOADSTATDEF)) {
      ((WServiceStat) fService).hGetStatBuilder().loadStatDefs();
    } else if(hGetCdAction().equals(CDACTION_SHOWVIEW)) {
      StatViewer viewer = ((WServiceStat) fService).hGetStatBuilder().getStatViewer();
      long timestamp;
      // A missing or empty timestamp means the view is built for the current time; a non-numeric
      // value makes Long.parseLong throw NumberFormatException out of xExecute.
      if (fParams.hGetParam(PARAM_TIMESTAMP) != null && fParams.hGetParam(PARAM_TIMESTAMP).length() > 0) {
        timestamp = Long.parseLong(fParams.hGetParam(PARAM_TIMESTAMP));
      } else {
        timestamp = System.currentTimeMillis();
      }
      PeriodType periodType = null;
      if (fParams.hGetParam(PARAM_PERIOD) != null && fParams.hGetParam(PARAM_PERIOD).length() > 0) {
        // Only the first character of the period parameter is used, so "month" and "m" select the
        // same PeriodType; an absent period leaves periodType null for the viewer.
        periodType = PeriodType.getPeriodDefByType(fParams.hGetParam(PARAM_PERIOD).charAt(0));
      }
      IView view = viewer.getView(fParams.hGetParam(PARAM_CDVIEW), fParams.hGetParam(PARAM_CDSTAT), periodType, timestamp, fParams.hGetParams(PARAM_BASE), fParams.hGetParams(PARAM_BASEVALUE));
      // A view that is null, or whose stat does not exist, yields a 404 instead of an empty
      // stream.
      if (view != null && view.isStatExist()) {
        WResultatGet get = new WResultatGet();
        get.hSetContentType(view.getViewMimeType());
        get.hSetStream(view.getStream());
        fPageResultat = get;
      } else {
        fPageResultat = new WResultatError(404);
      }
    }
    if (fPageResultat == null) {
      fPageResultat = new WResultatSimpleStatus(200);
    }
    return _agentResult;
  }

  /**
   * Returns the shared parameter holder whatever interface is requested.
   */
  @Override
  public Object hGetParamsInitializer(Class pRequiredInterface) {
    return fParams;
  }
  
}
