/*
 * Builds a WspExportCidContentProvider from the attributes of an XML fragment's root element,
 * passing each attribute to the matching constructor argument; a missing attribute passes as null.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public class WspExportCidContentProviderLoader extends FragmentSaxHandlerBase implements IObjectLoader<WspExportCidContentProvider> {
  
  protected WspExportCidContentProvider fContentProvider ;
  
  public WspExportCidContentProviderLoader() {
    
  }
  
  @Override
  public WspExportCidContentProvider getLoadedObject() {
    return fContentProvider;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element creates the provider; because every element returns true, nested
    // elements are accepted and ignored, and getLoadedObject returns null until a root element has
    // been seen.
    if (isRootElt()) {
      fContentProvider = new WspExportCidContentProvider(
          pAttributes.getValue("wsp"),
          pAttributes.getValue("srcUris"),
          pAttributes.getValue("varDialog"),
          pAttributes.getValue("scope"),
          pAttributes.getValue("mode"),
          pAttributes.getValue("link"),
          pAttributes.getValue("format"),
          pAttributes.getValue("includeWspMeta"),
          pAttributes.getValue("includeWspOrigin")
       );
    }
    return true ;
  }

}
