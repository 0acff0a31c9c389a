package eu.velvevo.wsp.service.wspworking;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service des états de travail sur les wsp, dont les clients passent par l'environnement
 * d'exécution websocket wsExecFrame ; chaque svcCommunity inscrit la communauté "wsp" (les clients
 * d'un même noeud) auprès de ce service de liaison :
 * <pre>
 * &lt;service code="wspWorking" type="eu.velvevo.wsp.service.wspworking.SvcWspWorkingLoader" wsExecFrame="Ws"&gt;
 *   &lt;svcCommunity code="liaise"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcWspWorkingLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcWspWorking vSvc = new SvcWspWorking();
        // wsExecFrame is set before declareInUniverse, so the declaration sees it. A missing
        // attribute gives null.
        vSvc.setWsExecFrameCd(pAttributes.getValue("wsExecFrame"));
        // fCurrentService is set before declaring, so if the declaration fails, later svcCommunity
        // elements still reach this service.
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    if (pLocalName == "svcCommunity") {
      // A community code is added only when a service was created for the root element. Otherwise
      // the element is ignored, but it still counts as handled.
      if (fCurrentService != null) ((SvcWspWorking) fCurrentService).addSvcCommunity(pAttributes.getValue("code"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
