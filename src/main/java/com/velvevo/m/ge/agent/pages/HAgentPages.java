package com.velvevo.m.ge.agent.pages;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.HAgentExport;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.IWAgentOutline;
import com.velvevo.m.ge.composant.pages.WComposantPages;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IFileModel;
import com.velvevo.m.ge.generateur.IGenerator;

/**
 * Pages
 * 
 */
public class HAgentPages extends HAgentExport implements IWAgentComputor, IWAgentOutline{
  public static final String OUTLINE_REJECTED= "rejected";

  /**
   * constructeur.
   */
  public HAgentPages(IWComposant pComposant, IWInstFormation pInstance) {
    super(pComposant, pInstance);
  }

  protected Class xGetClassDialog() {
    return sDialogPagesClass == null ? (sDialogPagesClass = loadClass("com.velvevo.m.ge.agent.pages.HDialogPages")) : sDialogPagesClass;
  }
  static Class sDialogPagesClass;

  /**
   * Calcul et renseigne le fichier ressource de la page courante sur le dialog
   * donné.
   * 
   * @param pDialog
   * @param pFileModelUrn
   * @throws Exception
   */
  public void setPageResOnDialog(HDialogPages pDialog, String pFileModelUrn) throws Exception {
    IGenerator vGenerateur = pDialog.hGetGenerateur();
    IFileModel vModele = vGenerateur.wGetFileModel(pFileModelUrn);
    IWADialogExport vDialogTraite = null;

    // Recherche s'il a été déjà calculé dans l'agent
    for (int i = 0; i < fDialogsTraites.size(); i++) {
      IWADialogExport vDialog = (IWADialogExport) fDialogsTraites.get(i);
      if (vDialog.hGetPageRes().getFileModel().hGetUrn().equals(pFileModelUrn)) {
        if (pDialog.hIsEqualExport(vDialog)) {
          vDialogTraite = vDialog;
          break;
        }
      }
    }

    if (vDialogTraite != null) {
      // In synch mode the shared dialog is run through wTreatDialogInSynch before its result page
      // is handed over.
      if (pDialog.wGetSynchMode()) vDialogTraite.hGetGenerateur().wTreatDialogInSynch(vDialogTraite, true);
      pDialog.wSetPageRes((IDynamicFile) vDialogTraite.hGetPageResultat());
    }
    else {
      pDialog.wSetPageRes(vGenerateur.wNewDynamicFile(pDialog, vModele));
      // Registering before queueing lets later equal dialogs find this one and share its page
      // instead of generating it again.
      fDialogsTraites.add(pDialog);
      // Exe makes HDialogPages.xExecute return without writing display scripts, so this dialog
      // only produces the page.
      pDialog.hSetCdAction(HDialogPages.CDACTION_EXE);
      if (pDialog.wGetSynchMode())
        pDialog.hGetGenerateur().wTreatDialogInSynch(pDialog, false);
      else
        pDialog.hGetGenerateur().wAddDialog(pDialog);
    }
  }

  /**
   * @param pDialog
   * @return indique si le dialog est rejeté
   * @throws Exception
   */
  public boolean isRejected(IHDialog pDialog) throws Exception {
    return ((WComposantPages) fComposant).hGetOutlineStatus().getString(pDialog, this, null).equals(OUTLINE_REJECTED);
  }

  /**
   * @param pDialog
   * @return indique si le dialog n'est pas concret
   * @throws Exception
   */
  public boolean isSkipped(IHDialog pDialog) throws Exception {
    return false;
  }

  /**
   * @param pDialog
   * @return indique si le dialog fusionne (résultant du dialog courant et du
   *         dialog passé)
   * @throws Exception
   */
  public boolean isMaterialized(IHDialog pDialog) throws Exception {
    return true;
  }
  
  // Utilities


  static Class loadClass(String pClassName) {
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      // A missing dialog class is rethrown as an Error, so callers get no checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
