/*
 * Reads a service declaration. The root element yields a new SvcAdminWspFs, initialised with the
 * universe and the root's code attribute. Every other element goes to the base loader.
 */
package eu.velvevo.wspfs.service.adminwspfs;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service : &lt;service code="adminwspfs" type="eu.velvevo.wspfs.service.adminwspfs.SvcAdminWspFsLoader"/&gt;.
 */
public class SvcAdminWspFsLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        fCurrentService = new SvcAdminWspFs();
        fCurrentService.wInit(fUnivers, vCode);
      } catch (Exception e) {
        // A failed initialisation is published as an error instead of thrown, so loading goes on.
        // If wInit is what failed, fCurrentService still holds the new service.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
