/*
 * Loads the liveness service: the root element creates a SvcPing and initialises it under its code
 * attribute, against the prescription when one is set, otherwise against the universe; any other
 * element goes to the base loader.
 */
package eu.velvevo.core.service.ping;

import com.velvevo.m.co.service.HServiceLoader;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import org.xml.sax.Attributes;

/**
 * Loader du service de test de vie : &lt;service code="..." type="eu.velvevo.core.service.ping.SvcPingLoader"/&gt;.
 */
public class SvcPingLoader extends HServiceLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcPing();
        if (fPrescription != null) fCurrentService.wInit(fPrescription, vCode);
        else fCurrentService.wInit(fUnivers, vCode);
      } catch (Exception e) {
        // A failure is only logged; fCurrentService keeps the new SvcPing even when wInit threw.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
