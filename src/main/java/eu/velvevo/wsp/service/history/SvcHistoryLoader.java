/*
 * Creates the SvcHistory service when the root service element starts, and initialises it with the
 * universe and the code attribute of the root; every other element goes to the base loader.
 */
package eu.velvevo.wsp.service.history;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service de corbeille : &lt;service code="history" type="eu.velvevo.wsp.service.history.SvcHistoryLoader"/&gt;.
 */
public class SvcHistoryLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcHistory();
        fCurrentService.wInit(fUnivers, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
