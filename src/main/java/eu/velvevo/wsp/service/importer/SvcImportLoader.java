/*
 * Creates the SvcImport service when the root service element starts, and declares it in the
 * universe under the code attribute of the root; every other element goes to the base loader.
 */
package eu.velvevo.wsp.service.importer;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader de configuration du service SvcImport :
 * <pre>
 * &lt;service code="import" type="eu.velvevo.wsp.service.importer.SvcImportLoader"/&gt;
 * </pre>
 */
public class SvcImportLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcImport();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
