/*
 * Creates the wspTask service when the SAX parse of its declaration reaches the root element,
 * initialising it with the code attribute, and passes every other element to the base loader.
 */
package eu.velvevo.wsp.service.wsptask;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service des tâches : &lt;service code="wspTask" type="eu.velvevo.wsp.service.wsptask.SvcWspTaskLoader"/&gt;.
 */
public class SvcWspTaskLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcWspTask();
        fCurrentService.wInit(fUnivers, vCode);
      } catch (Exception e) {
        // A failure is published as an error with the code and the document source; returning true
        // still marks the root element as handled.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
