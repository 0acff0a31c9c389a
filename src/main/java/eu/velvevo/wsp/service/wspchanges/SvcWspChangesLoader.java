package eu.velvevo.wsp.service.wspchanges;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service des changements des wsp, dont les clients écoutent les wsp par
 * l'environnement d'exécution websocket wsExecFrame :
 * <pre>
 * &lt;service code="wspChanges" type="eu.velvevo.wsp.service.wspchanges.SvcWspChangesLoader" wsExecFrame="Ws"/&gt;
 * </pre>
 */
public class SvcWspChangesLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcWspChanges vSvc = new SvcWspChanges();
        // A missing wsExecFrame attribute passes null as the frame code.
        vSvc.setWsExecFrameCode(pAttributes.getValue("wsExecFrame"));
        // fCurrentService is assigned before declaration, so it stays set even when
        // declareInUniverse throws.
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
