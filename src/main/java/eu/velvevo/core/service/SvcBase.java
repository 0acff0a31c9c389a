package eu.velvevo.core.service;

import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.fw.log.LogMgr;

/**
 * Base des services d'univers de la dernière génération. C'est un {@link WService} :
 * l'univers l'inscrit et le connecteur de requêtes le sert comme les autres ; ses dialogues sont
 * ceux de {@link #newDialog()}. Ses étapes de cycle de vie sont celles qu'il redéfinit
 * (initAndLinkSvcs, startSvc, stopSvc).
 * <br>Son loader le crée puis l'inscrit par {@link #declareInUniverse(IUniverse, String)} ; l'univers
 * pilote ensuite son cycle de vie (voir {@link IService}).
 */
public abstract class SvcBase extends WService implements IService {

  /** Inscrit le service dans l'univers sous ce code (un service de même code est remplacé). */
  public void declareInUniverse(IUniverse pUniverse, String pCode) throws Exception {
    // Registration is done by WService; the lifecycle steps follow later, driven by the universe.
    wInit(pUniverse, pCode);
  }

  /**
   * Nouveau dialogue du service. Les services de cette génération le redéfinissent ; null pour un
   * service qui ne répond à aucun dialogue (ou qui garde le dialogue de {@link #hNewDialog()}).
   */
  public ISvcDialog newDialog() throws Exception {
    // Keeping this null makes hNewDialog throw whenever a dialog is requested.
    return null;
  }

  /** Le dialogue {@link IWSDialog} du service est celui de {@link #newDialog()}. */
  @Override
  public IWSDialog hNewDialog() throws Exception {
    // Each call builds a new dialog.
    ISvcDialog vDialog = newDialog();
    if (vDialog == null) throw LogMgr.newException("Le service '%s' ne répond à aucun dialogue.", fCode);
    return vDialog;
  }
}
