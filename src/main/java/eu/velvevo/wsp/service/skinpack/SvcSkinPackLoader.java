/*
 * Reads the skinPack service declaration from XML. The root element creates a SvcSkinPack and
 * declares it in the universe under "skinPack", and a child element checked against "storage" then
 * configures that same service from its attributes. Relative paths go through resolveAsPath, and
 * other child elements are left to SvcLoaderBase.
 */
package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import java.nio.file.Path;
import java.util.Arrays;

import org.xml.sax.Attributes;

public class SvcSkinPackLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if (isRootElt()) {
      // Création du service associé et insertion dans l'univers
      try {
        fCurrentService = new SvcSkinPack();
        fCurrentService.declareInUniverse(fUniverse, "skinPack");
      } catch (Exception e) {
        // The failure is only logged with this loader's class and the source URI, so loading
        // carries on.
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, SvcSkinPackLoader.class.toString(), getCurrentSrcNode().getSrcUri());
      }
    } else {
      if (pLocalName == "storage") {
        String vP = pAttributes.getValue("datasDir");
        // datasDir and workingDir are both optional; each is resolved and handed to the service as
        // a File.
        if (vP != null) ((SvcSkinPack) fCurrentService).setDatasDir(resolveAsPath(vP).toFile());
        vP = pAttributes.getValue("workingDir");
        if (vP != null) ((SvcSkinPack) fCurrentService).setWorkingDir(resolveAsPath(vP).toFile());

        // systemPacks and defaultPacks are semicolon-separated lists with each entry resolved on
        // its own, so "a;b" gives two paths.
        vP = pAttributes.getValue("systemPacks");
        if (vP != null) {
          ((SvcSkinPack) fCurrentService).setSystemPacks(Arrays.stream(ObjectConverter.getStringList(vP, ";")).map(entry -> resolveAsPath(entry))
              .toArray(Path[]::new));
        }
        vP = pAttributes.getValue("defaultPacks");
        if (vP != null) {
          ((SvcSkinPack) fCurrentService).setDefaultPacks(Arrays.stream(ObjectConverter.getStringList(vP, ";")).map(entry -> resolveAsPath(entry))
              .toArray(Path[]::new));
        }

      } else {
        vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
      }
    }
    return vResult;
  }

}
