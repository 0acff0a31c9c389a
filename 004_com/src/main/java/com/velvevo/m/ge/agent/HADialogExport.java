package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;

/**
 * Base des dialogues d'export. Pendant une génération, un dialogue n'enchaîne pas vers le dialogue
 * suivant : il écrit le script (js) qui, dans la publication, y conduit. Les actions de navigation
 * (GoToNext, GetNext, GoToPrec, GetPrec) écrivent le script d'entrée du dialogue vers lequel
 * HADialog aurait enchaîné.
 */
public abstract class HADialogExport extends HADialog implements IWADialogExport {

  /** Mode d'écriture des scripts d'entrée ("exe" : le chargement seul de la page). */
  protected String fScriptMode = null;

  /** Le dialogue est traité aussitôt par le générateur au lieu d'être mis en file. */
  protected boolean fSynchMode = false;

  /** Fichier résultat donné par un générateur com.velvevo.m.ge.generator. */
  protected com.velvevo.m.ge.generator.IDynamicFile fResultFile = null;

  public boolean wGetSynchMode() {
    return fSynchMode;
  }

  /** Le générateur du contexte de génération du dialogue ; hors d'une génération, une erreur. */
  public IGenerator hGetGenerateur() {
    if (!(hGetContext() instanceof HContextGenerator) || ((HContextGenerator) hGetContext()).hGetGenerateur() == null)
      throw LogMgr.newException("Le dialogue de l'agent %s n'est pas exécuté dans une génération : sa page n'est produite que par un générateur.", fAgent.hGetAgentPath());
    return ((HContextGenerator) hGetContext()).hGetGenerateur();
  }

  public abstract IDynamicFile hGetPageRes();

  /** Url de la page résultat : aucune par défaut. */
  public String hGetUrlPageRes() throws Exception {
    return null;
  }

  public com.velvevo.m.ge.generator.IDynamicFile getResultFile() {
    return fResultFile;
  }

  public void wSetResultFile(com.velvevo.m.ge.generator.IDynamicFile pResultFile) {
    fResultFile = pResultFile;
  }

  public String getResultFileUrl() throws Exception {
    return hGetUrlPageRes();
  }

  /** Etape 0 par défaut : produit dans l'ordre d'arrivée. */
  public int hGetStep() throws Exception {
    return 0;
  }

  /** Le dialogue garde sa propre copie de la hiérarchie et ne dépend plus du dialogue précédent. */
  public void hFreezeForAsynch() {
    if (fHier != null) fHier = new ArrayList(fHier);
    fDialogPrec = null;
  }

  /** Deux exports sont équivalents s'ils sont de même classe, sur le même agent et la même action. */
  public boolean hIsEqualExport(IWADialogExport pDialog) {
    return pDialog != null && pDialog.getClass() == getClass() && pDialog.hGetAgent() == fAgent && hGetCdAction().equals(pDialog.hGetCdAction());
  }

  public final void hWriteScriptEntree(StringBuffer pBuf) throws Exception {
    wWriteScriptEntree(pBuf);
  }

  /** Script d'entrée selon l'action de navigation ; rien pour une autre action. */
  protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {
    String vCdAction = hGetCdAction();
    if ("GoToNext".equals(vCdAction)) {
      wScriptGoToNext(pBuf);
    } else if ("GetNext".equals(vCdAction)) {
      wScriptGetNext(pBuf);
    } else if ("GoToPrec".equals(vCdAction)) {
      wScriptGoToPrec(pBuf);
    } else if ("GetPrec".equals(vCdAction)) {
      wScriptGetPrec(pBuf);
    }
  }

  /** Script de sortie du dialogue vers pDialogSuivant : aucun par défaut. */
  protected void wWriteScriptSortie(StringBuffer pBuf, IHDialog pDialogSuivant) throws Exception {
  }

  /** Reste sur l'agent s'il est encore actif (action par défaut), sinon va au suivant. */
  protected void wScriptGetNext(StringBuffer pBuf) throws Exception {
    if (fAgent.hIsActif(this)) {
      hSetCdAction(wGetDefaultCdAction());
      wWriteScriptEntree(pBuf);
    } else {
      wScriptGoToNext(pBuf);
    }
  }

  protected void wScriptGetPrec(StringBuffer pBuf) throws Exception {
    if (fAgent.hIsActif(this)) {
      hSetCdAction(wGetDefaultCdAction());
      wWriteScriptEntree(pBuf);
    } else {
      wScriptGoToPrec(pBuf);
    }
  }

  protected void wScriptGoToNext(StringBuffer pBuf) throws Exception {
    xScriptGoToParent(pBuf, "GetNext");
  }

  protected void wScriptGoToPrec(StringBuffer pBuf) throws Exception {
    xScriptGoToParent(pBuf, "GetPrec");
  }

  /**
   * Le contrôle revient à l'agent parent (dernier de la hiérarchie), comme dans HADialog : son
   * dialogue écrit son script d'entrée pour l'action pCdAction. Sans parent, rien n'est écrit.
   */
  protected void xScriptGoToParent(StringBuffer pBuf, String pCdAction) throws Exception {
    if (fHier == null || fHier.size() == 0) return;
    IWADialog vDialog = ((IWAgent) fHier.get(fHier.size() - 1)).hNewDialog(this);
    vDialog.hGetHier().remove(fHier.size() - 1);
    vDialog.hSetCdAction(pCdAction);
    wWriteScriptSortie(pBuf, vDialog);
    if (vDialog instanceof IWADialogExport) ((IWADialogExport) vDialog).hWriteScriptEntree(pBuf);
  }
}
