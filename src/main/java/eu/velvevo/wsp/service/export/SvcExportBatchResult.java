package eu.velvevo.wsp.service.export;

import com.velvevo.serializer.simple.IXmlWriter;
import eu.velvevo.core.service.batch.IBatchStatus;
import eu.velvevo.core.service.batch.IBatchTask;
import eu.velvevo.core.webdav.HttpRespSimpleStatus;

import java.util.Map;

/**
 * Résultat d'un export vers une entité
 */
public class SvcExportBatchResult implements IBatchStatus {
  
  /**
   * Réponse résultat d'un envoi
   */
  protected HttpRespSimpleStatus fSendReqResp;

  /**
   * Map avec les éls de réponse du plan d'export publier sur le endpoint ou null (si non renseigné)
   */
  protected Map<String, Object> fExportParameters = null;

  /**
   * Constructs an SvcExportBatchResult
   * @param pSendReqResp HttpRespSimpleStatus
   */
  public SvcExportBatchResult(HttpRespSimpleStatus pSendReqResp) {
    // Without parameters, no child tags are written.
    this(pSendReqResp, null);
  }

  /**
   * Constructs an SvcExportBatchResult
   * @param pSendReqResp HttpRespSimpleStatus
   * @param pExportParameters Map<String, Object>
   */
  public SvcExportBatchResult(HttpRespSimpleStatus pSendReqResp, Map<String, Object> pExportParameters) {
    fSendReqResp = pSendReqResp;
    fExportParameters = pExportParameters;
  }
 
  public IBatchTask.StatusTask getStatus() {
    // Any status of 400 or more fails the task; every lower status, including 3xx, counts as
    // finished.
    return fSendReqResp.getStatus() >= 400 ? IBatchTask.StatusTask.Failed : IBatchTask.StatusTask.Finished;
  }

  public void buildRichStatus(IXmlWriter pXmlWriter) throws Exception {
    // For example, status 404 gives <sendRequestError httpStatus="404">, and 200 gives
    // sendRequestSuccess.
    String vRootTag = fSendReqResp.getStatus() >= 400 ? "sendRequestError" : "sendRequestSuccess";
    pXmlWriter.writeStartTag(vRootTag);
    pXmlWriter.writeAttribute("httpStatus", Integer.toString(fSendReqResp.getStatus()));
    pXmlWriter.writeEndOpenTag();
    if (fExportParameters != null) {
      for (Map.Entry<String, Object> vEntry: fExportParameters.entrySet()) {
        // Each key becomes a child tag name, so keys must be valid XML names and values must be
        // non-null.
        pXmlWriter.writeTag(vEntry.getKey(), vEntry.getValue().toString());
      }
    }
    pXmlWriter.writeCloseTag(vRootTag);
  }

}
