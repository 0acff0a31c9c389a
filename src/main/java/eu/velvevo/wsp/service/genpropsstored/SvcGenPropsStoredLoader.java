/*
 * Builds a SvcGenPropsStored from its XML declaration during SAX parsing. The root element creates
 * the service and declares it under its code attribute; a failure there is logged with the source
 * URI instead of being thrown. A storeGenProps element sets the storage root after system-property
 * substitution. All other elements go to the base loader.
 */
package eu.velvevo.wsp.service.genpropsstored;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

public class SvcGenPropsStoredLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcGenPropsStored();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName == "storeGenProps") {
      String vPath = pAttributes.getValue("path");
      // Without a path attribute the root stays unset, and startSvc later fails.
      if (vPath != null)
        ((SvcGenPropsStored) fCurrentService).setRootGenProps(Paths.get(replaceSystemProps(vPath)));
    } else
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    return vResult;
  }
}
