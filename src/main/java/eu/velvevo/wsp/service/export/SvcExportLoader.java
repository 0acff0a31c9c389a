/*
 * Builds an SvcExport from the root element's "code" attribute, passes a codeModuleExport element
 * to the service's module-code setter, and hands any other element to the base loader.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader de configuration du service SvcExport
 *  
 */
public class SvcExportLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws Exception {
    boolean lContent = true;
    // The codeModuleExport branch casts fCurrentService to SvcExport, so it depends on the root
    // element having created that service first.
    if (isRootElt()) {
      String lCdSvc = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcExport();
        fCurrentService.wInit(fUnivers, lCdSvc);
      } catch (Exception e) { 
        // An init failure is logged as an error with the code and the source uri, and parsing goes
        // on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, lCdSvc, fCurrentDocSource.getSrcUri());
      } 
    } else if (pLocalName.equals("codeModuleExport")) {
      ((SvcExport) fCurrentService).setCodeModuleExport(xNewDonnee(pAttributes));
    } else {
      lContent = super.xStartElement(pUri, pLocalName, pName, pAttributes);
    }
    return lContent;
  }
  
}
