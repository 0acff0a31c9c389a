/*
 * Reads the root element of a pack-manager XML description and builds a PackMgr from its
 * attributes, which getLoadedObject then returns. Path attributes go through resolveAsPath, and
 * the list-valued ones are split on ";" so that each entry becomes one path.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.fw.initapp.ScVersion;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.pack.IPackMgr;

import java.nio.file.Path;
import java.util.Arrays;

import org.xml.sax.Attributes;

public class PackMgrLoader extends UniverseSubLoaderBase implements IObjectLoader<IPackMgr> {
 
  /**
   * Null until the root element has been read, so getLoadedObject returns null before that.
   */
  protected PackMgr fPackMgr = null;
  
  @Override
  public IPackMgr getLoadedObject() {
    return fPackMgr;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      fPackMgr = xNewPackMgr(pAttributes);
      String vPath = pAttributes.getValue("installedPacksDir");
      if(vPath !=  null && !vPath.isEmpty()) {
        fPackMgr.setInstalledPacksDir(resolveAsPath(vPath));
      }
      vPath = pAttributes.getValue("systemPacksDescPath");
      if(vPath !=  null && !vPath.isEmpty()) {
        // Each entry is added one by one, so "a;b" gives two addSystemPack calls, whereas
        // systemPacks below replaces the whole array in one call.
        for(String vP : ObjectConverter.getStringList(vPath, ";")) {
          fPackMgr.addSystemPack(resolveAsPath(vP));
        }
      }
      vPath = pAttributes.getValue("systemPacks");
      if(vPath != null && vPath.length() > 0) {
        fPackMgr.setSystemPacks(Arrays.stream(ObjectConverter.getStringList(vPath, ";")).map(entry -> resolveAsPath(entry)).toArray(Path[]::new));
      }
      vPath = pAttributes.getValue("defaultPacks");
      if(vPath != null  && vPath.length() > 0) {
        fPackMgr.setDefaultPacks(Arrays.stream(ObjectConverter.getStringList(vPath, ";")).map(entry -> resolveAsPath(entry)).toArray(Path[]::new));
      }
      String vMinPackVersion = pAttributes.getValue("minFrameworkPackVersion");
      // Only null is skipped here; an empty value still reaches the ScVersion constructor.
      if(vMinPackVersion != null) {
        fPackMgr.setMinFrameworkPackVersion(new ScVersion(vMinPackVersion));
      }
    }
    return false;
  }

  /**
   * Creates the manager for the root element; this implementation does not use the attributes.
   */
  protected PackMgr xNewPackMgr(Attributes pAttributes) {
    return new PackMgr();
  }
}
