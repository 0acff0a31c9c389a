package com.velvevo.m.co.service.eventlog;

import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.s.eventlog.EventLog;
import com.velvevo.s.eventlog.EventLogRecorder;
import com.velvevo.s.eventlog.EventLogger;
import com.velvevo.s.eventlog.IEventLog;

import java.io.File;

/**
 * Service de journal d'événements : chaque requête (action Log) devient un événement, passé au
 * logger du service et, par lui, à ses écouteurs, dont l'enregistreur que le service stat lit.
 */
public class WServiceEventLog extends WService {

  private static final long serialVersionUID = 4507362870211856619L;

  /**
   * One logger and one recorder per service instance; the recorder listens to this logger once
   * xStartRecord runs.
   */
  protected EventLogger fEventLogger = new EventLogger();

  protected EventLogRecorder fEventLogRecorder = new EventLogRecorder();

  /** Besoin d'authentification ("N" : service ouvert) ; sans valeur, elle est requise. */
  protected IServiceData fNeedAuthentification = IServiceData.NULL;

  public final IWSDialog hNewDialog() {
    return new HSDialogEventLog(this);
  }

  /**
   * Nouvel événement de la requête du dialogue.
   * @param pTimestamp date de l'événement (ms), 0 ou moins : maintenant.
   */
  public IEventLog hCreateEventLog(HSDialogEventLog pDialog, long pTimestamp) {
    return new EventLog(pTimestamp);
  }

  /** Passe l'événement aux écouteurs du logger. */
  public void hLog(IEventLog pEventLog) {
    fEventLogger.log(pEventLog);
  }

  public EventLogRecorder hGetEventLogRecorder() {
    return fEventLogRecorder;
  }

  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  public final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }

  /** L'enregistreur écrit dans pFolderLogs les événements du logger du service, dès maintenant. */
  public void xStartRecord(File pFolderLogs) throws Exception {
    // The folder is set before startRecord, so recording writes into it from the first event.
    fEventLogRecorder.setFolderRoot(pFolderLogs);
    fEventLogRecorder.startRecord(fEventLogger);
  }

  /** L'enregistreur ferme son fichier en cours et quitte le logger. */
  @Override
  public void wRemoveService() throws Exception {
    // The recorder is stopped before super detaches the service from its prescription.
    fEventLogRecorder.stopRecord();
    super.wRemoveService();
  }
}
