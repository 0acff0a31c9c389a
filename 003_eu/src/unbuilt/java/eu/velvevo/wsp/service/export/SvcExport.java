package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Map;

/**
 * Service d'export ({@link SvcExportDialog})
 */
public class SvcExport extends SvcWspBase {

  /**
   * Constante code svc
   */
  public static final String SVC_CODE = "export";
  
  /**
   * Code du composant de composition la boite de dialogue d'export
   */
  public static String sCodeModuleExport = "export";
  
  /**
   * Code du composant de composition la boite de dialogue d'export
   */
  protected IServiceData fCodeModuleExport = IServiceData.NULL;
  
  /**
   * Envoi de requêtes via le service remoteContent
   */
  protected SendRequest fSendContent;

  /**
   * Map pour remplacer certain parametre lors d'un export eefectuer vers un target
   */
  protected Map<String, Object> fParamTargetOverride = null;
  
  /**
   * @return send request
   */
  public SendRequest getSendContent() {
    return fSendContent;
  }
  
  /**
   * @return un nouvau dialog SvcExportDialog()
   */
  public ISvcDialog newDialog() {
    return new SvcExportDialog(this);
  }
  
  @Override
  public void initAndLinkSvcs() {
    super.initAndLinkSvcs();
    IService vSvc = getUniverse().getService("remoteContent");
    if (vSvc instanceof ISvcRemoteContent) {
      // fSendContent stays null when no "remoteContent" service exists or it is not an
      // ISvcRemoteContent, so getSendContent can return null.
      fSendContent = new SendRequest((ISvcRemoteContent)vSvc);
    }
  }
  
  /**
   * @return le code du composant de composotion, soit {@link #sCodeModuleExport}
   */
  public String getCodeModuleExport(IDialog pDialog) throws Exception {
    // Returns the static code shared by every instance, whatever the dialog.
    return sCodeModuleExport;
  }

  /**
   * Dans un cas d'export effectué vers une cible, </br>
   * ceci permet de forcer certains parametre pour ce cas précis
   *
   * @param pParamsJson
   */
  public void setParamTargetOverride(Map<String, Object> pParamsJson) {
    // The map is kept by reference, so later changes by the caller show through; null clears any
    // override.
    fParamTargetOverride = pParamsJson;
  }

  /**
   * @return Map<String, Object>
   */
  public Map<String, Object> getParamTargetOverride() {
    return fParamTargetOverride;
  }

}
