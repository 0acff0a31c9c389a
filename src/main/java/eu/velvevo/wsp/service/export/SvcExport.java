/*
 * Export service that holds the code of the export module and, when a remoteContent service is
 * linked, the sender used for SendTo. Each dialog created by hNewDialog reads both values back
 * from this service.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IServiceData;
import com.velvevo.m.co.service.IWSDialog;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Pour l'export d'items ou workspace vers un format particuler.
 * 
 */
public class SvcExport extends SvcWspBase {
  /** Code usuel du service. */
  public static final String SVC_CODE = "export";

  public static String sDefaultCodeModuleExport = "export";

  /**
   * Stays IServiceData.NULL until a loader sets a codeModuleExport value.
   */
  protected IServiceData fCodeModuleExport = IServiceData.NULL;

  /** Envoi des exports vers une cible, par le service remoteContent ; null sans ce service. */
  protected SendRequest fSendContent = null;

  public SendRequest getSendContent() {
    return fSendContent;
  }

  @Override
  public void initAndLinkSvcs() throws Exception {
    super.initAndLinkSvcs();
    // Runs after super has linked its services. If the service found is not an ISvcRemoteContent
    // (null included), fSendContent stays null.
    IService vSvc = getUniverse().getService("remoteContent");
    if (vSvc instanceof ISvcRemoteContent) fSendContent = new SendRequest((ISvcRemoteContent) vSvc);
  }

  public IWSDialog hNewDialog() {
    return new SvcExportDialog(this);
  }

  public String getCodeModuleExport(IHDialog pDialog) throws Exception {
    String lCdMod = fCodeModuleExport.getString(pDialog, this, null);
    // An empty value falls back to sDefaultCodeModuleExport, so "" gives "export".
    return lCdMod.length() == 0 ? sDefaultCodeModuleExport : lCdMod;
  }

  public void setCodeModuleExport(IServiceData pCodeModuleExport) {
    fCodeModuleExport = pCodeModuleExport;
  }

}
