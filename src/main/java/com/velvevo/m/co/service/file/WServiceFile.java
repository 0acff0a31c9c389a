package com.velvevo.m.co.service.file;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;
import com.velvevo.m.co.service.WService;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import eu.velvevo.fw.log.LogMgr;

/**
 * Service d'accès à un fichier d'un espace de l'univers : le code de l'espace et l'uri du fichier dans cet espace
 * sont des données du service, évaluées pour chaque dialogue.
 */
public class WServiceFile extends WService {
  protected IServiceData fCodeSpace = IServiceData.NULL;
  protected IServiceData fUriFile = IServiceData.NULL;
  protected IServiceData fNeedAuthentification = IServiceData.NULL;

  public final IServiceData hGetNeedAuthentification() {
    return fNeedAuthentification;
  }

  public final IWSDialog hNewDialog() {
    return new HSDialogFile(this);
  }

  /**
   * Le fichier du service pour ce dialogue, même s'il n'existe pas encore.
   */
  public ISrcContent wGetSourceFile(IHDialog pDialog) throws Exception {
    // Space code and file uri are evaluated for each dialog, so two dialogs of the same service
    // can reach different files.
    String vCodeSpace = fCodeSpace.getString(pDialog, this, null);
    String vUriFile = fUriFile.getString(pDialog, this, null);
    ISrcNode vEspace = hGetUnivers().hGetEspace(vCodeSpace);
    // An unknown space code is thrown as a configuration error instead of being returned as null.
    if (vEspace == null) throw LogMgr.newException("L'espace '%s' du service '%s' n'existe pas dans l'univers.", vCodeSpace, hGetCode());
    // The node is returned without any existence check, so a Write action can target a file that
    // does not exist yet.
    return vEspace.findNodeByUri(vUriFile);
  }

  final void xSetCodeSpace(IServiceData pCodeSpace) {
    fCodeSpace = pCodeSpace;
  }

  final void xSetUriFile(IServiceData pUriFile) {
    fUriFile = pUriFile;
  }

  final void xSetNeedAuthentification(IServiceData pNeedAuthentification) {
    fNeedAuthentification = pNeedAuthentification;
  }
}
