/*
 * Base for XML loaders that produce a resource manager. Its helper handles a subResMgr element by
 * instantiating the loader class named in the type attribute, passing on this loader's context,
 * data resolver and universe, letting it parse the element, and attaching its result as the
 * sub-manager.
 */
package eu.velvevo.wsp.res.impl;

import eu.velvevo.commons.util.lang.ClassLoading;
import eu.velvevo.fw.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.wsp.res.IResMgr;

import org.xml.sax.Attributes;

public abstract class ResMgrBaseLoader extends UniverseSubLoaderBase implements IObjectLoader<IResMgr> {
  
  public static final String        TAG_subResMgr    = "subResMgr";

  /**
   * Set by subclasses; it must be non-null before a subResMgr element is handled, since the
   * sub-manager is attached to it.
   */
  protected ResMgrBase fResMgr = null;

  @Override
  public IResMgr getLoadedObject() {
    return fResMgr;
  }


  /**
   * Gère le chargement des subResMgr
   */
  protected void xStartElementSubResMgr(String pUri, String pLocalName, String pQName, Attributes pAttributes)
  throws ClassNotFoundException, InstantiationException, IllegalAccessException, Exception {
    final String vType = pAttributes.getValue("type");
    final Class vClass = ClassLoading.forName(vType);
    // The named class is created through its no-argument constructor and cast to a
    // resource-manager loader.
    @SuppressWarnings("unchecked")
    final IObjectLoader<IResMgr> vSubLoader = (IObjectLoader<IResMgr>) vClass.getDeclaredConstructor().newInstance();
    vSubLoader.setContext(fContext);
    // Resolver and universe reach only universe sub-loaders; other loaders get just the context.
    if(vSubLoader instanceof UniverseSubLoaderBase) {
      UniverseSubLoaderBase vUSubLoader = (UniverseSubLoaderBase) vSubLoader;
      vUSubLoader.setCurrentDataResolver(fDataResolver);
      vUSubLoader.setUniverse(fUniverse);
    }
    vSubLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
    fResMgr.setSubResMgr(vSubLoader.getLoadedObject());
  }

}
