/*
 * Builds a SvcGenCommit from the XML declaration of the service. The root element creates it and
 * declares it under its code attribute, a commitFolder element sets its folder from the resolved
 * path attribute, and other elements go to the base loader.
 */
package eu.velvevo.wsp.service.gencommit;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.wsp.service.SvcWspBaseLoader;

import org.xml.sax.Attributes;

/**
 * Loader du service SvcGenCommit :
 * <pre>
 * &lt;service code="genCommit" type="..."&gt;
 *   &lt;commitFolder path="{velvevo.data}/genCommit"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcGenCommitLoader extends SvcWspBaseLoader {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        fCurrentService = new SvcGenCommit();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if (pLocalName == "commitFolder") {
      String vPath = pAttributes.getValue("path");
      // Without a path attribute, the commit folder is left as it was.
      if (vPath != null) ((SvcGenCommit) fCurrentService).setCommitFolder(resolveAsPath(vPath));
    } else {
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
