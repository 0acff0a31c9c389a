/*
 * Builds the executor service from its configuration element. The root element creates and
 * declares an SvcExecutor, with an optional pool size. Each job child element adds a job
 * definition, with an optional start delay, to that service. Other elements go to the base loader.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

/**
 * Loader du service d'exécution :
 * <pre>
 * &lt;service code="executor" type="eu.velvevo.core.service.executor.SvcExecutorLoader" poolSize="2"&gt;
 *   &lt;job id="..." class="...(IJob construit sur ses paramètres json)" delayMs="0"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcExecutorLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcExecutor vSvc = new SvcExecutor();
        String vPoolSize = pAttributes.getValue("poolSize");
        // A non-numeric poolSize makes parseInt throw. The catch then publishes the error, and
        // fCurrentService is not set by this element.
        if (vPoolSize != null) vSvc.setPoolSize(Integer.parseInt(vPoolSize));
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    if (pLocalName == "job") {
      SvcExecutor.JobDef vJobDef = new SvcExecutor.JobDef(pAttributes.getValue("id"), pAttributes.getValue("class"));
      String vDelay = pAttributes.getValue("delayMs");
      if (vDelay != null) vJobDef.getExecOptions().setDelayMs(Long.parseLong(vDelay));
      // Job definitions are only registered while a current service is set, so a job element seen
      // without one is dropped.
      if (fCurrentService != null) ((SvcExecutor) fCurrentService).addJobDef(vJobDef);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
