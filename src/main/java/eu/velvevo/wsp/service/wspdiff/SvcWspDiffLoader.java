/*
 * Builds the wspDiff service when the SAX parse of a service declaration reaches its root element,
 * and passes every other element on to the base loader.
 */
package eu.velvevo.wsp.service.wspdiff;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service de comparaison : &lt;service code="wspDiff" type="eu.velvevo.wsp.service.wspdiff.SvcWspDiffLoader"/&gt;.
 */
public class SvcWspDiffLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcWspDiff();
        // A root element without a code attribute still declares the service, under
        // SvcWspDiff.SVC_CODE.
        fCurrentService.declareInUniverse(fUniverse, vCode != null ? vCode : SvcWspDiff.SVC_CODE);
      } catch (Exception e) {
        // A failure is published as an error naming the code and the document source, and the root
        // element still counts as handled, so the parse goes on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
