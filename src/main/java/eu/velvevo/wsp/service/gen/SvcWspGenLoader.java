/*
 * On the root element of a service declaration, creates an SvcWspGen and declares it in the
 * universe under the root's code attribute. Every other element is handled by the base loader.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service de génération d'un wsp : &lt;service code="wspGen" type="eu.velvevo.wsp.service.gen.SvcWspGenLoader"/&gt;.
 */
public class SvcWspGenLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcWspGen();
        // The code attribute is passed as read, with no default when it is absent.
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        // The failure is logged as an error with the code and the document source, and is not
        // rethrown.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
