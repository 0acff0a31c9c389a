/*
 * Statistics service that owns one StatBuilder and hands it to its request dialogs. The loader
 * fills it in order: xInitStatBuilder sets the definitions file and the folders,
 * xSetNeedAuthentification stores the access setting, and xAddFieldMgr registers field managers.
 * The builder is wired to the eventlog service's recorder lazily, on the first hGetStatBuilder
 * call that finds that service.
 */
package com.velvevo.m.co.service.stat;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.m.co.service.eventlog.WServiceEventLog;
import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.StatBuilder;
import com.velvevo.s.eventlog.EventLogRecorder;

import java.io.File;

/**
 * Service de statistiques.
 */
public class WServiceStat extends WService {
  
  /**
   * Created with the service and kept for its whole lifetime; every dialog of this service shares
   * it.
   */
  protected StatBuilder fStatBuilder = new StatBuilder();
  
  /**
   * Null until the eventlog service has been found; it also serves as the flag that the builder is
   * already wired.
   */
  protected EventLogRecorder fEventLogRecorder = null;
  
  /**
   * Starts as IServiceData.NULL so that hNeedAuthentification has a value even when no
   * authentification tag was read.
   */
  protected IServiceData fNeedAuthentification = IServiceData.NULL;

  private static final long serialVersionUID = -918628364423923778L;
  
  public WServiceStat() {
  }

  public final IWSDialog hNewDialog() {
    return new HSDialogStat(this);
  }

  /**
   * @return le constructeur de statistiques, relié au service eventlog s'il existe
   */
  public StatBuilder hGetStatBuilder() throws Exception {
    // While no eventlog service exists, each call looks it up again and returns the builder
    // without loading definitions or attaching a recorder.
    if (fEventLogRecorder == null) {
      WServiceEventLog serviceEvent = (WServiceEventLog) fUnivers.hGetService("eventlog");
      if (serviceEvent != null) {
        // Definitions are loaded before the recorder is attached, and this happens once, on the
        // first call that finds the eventlog service.
        fStatBuilder.loadStatDefs();
        fEventLogRecorder = serviceEvent.hGetEventLogRecorder();
        fStatBuilder.setLogRecorder(fEventLogRecorder);
      }
    }
    return fStatBuilder;
  }
  
  public final IServiceData hGetNeedAuthentification(){
    return fNeedAuthentification;
  }

  /**
   * Each path must be non-null, since new File(null) throws NullPointerException; the loader
   * passes the resolved attribute values here.
   */
  public void xInitStatBuilder(String pPathStatDef, String pFolderStat, String pFolderIntern) throws Exception  {
    fStatBuilder.setFileStatDefs(new File(pPathStatDef));
    fStatBuilder.setFolderStats(new File(pFolderStat));
    fStatBuilder.setFolderInternalData(new File(pFolderIntern));
  }
  
  public final void xSetNeedAuthentification(IServiceData pNeedAuthentification){
    fNeedAuthentification = pNeedAuthentification;
  }
  
  public final void xAddFieldMgr(IFieldMgr pFieldMgr) throws Exception {
    fStatBuilder.addFieldMgr(pFieldMgr);
  }
  
}
