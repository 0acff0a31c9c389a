/*
 * Builds a WspGenCidContentProvider from the root element's attributes, choosing one-stream mode
 * when oneStream is present and file mode when fileUriInGen is present.
 */
package eu.velvevo.wsp.service.batch.tasks.ctprv;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IObjectLoader;

import org.xml.sax.Attributes;

public class WspGenCidContentProviderLoader extends FragmentSaxHandlerBase implements IObjectLoader<WspGenCidContentProvider> {
  
  protected WspGenCidContentProvider fContentProvider ;
  
  public WspGenCidContentProviderLoader() {
    
  }
  
  @Override
  public WspGenCidContentProvider getLoadedObject() {
    return fContentProvider;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // oneStream wins when both attributes are given, even when its value is not true; with
      // neither, no provider is built and getLoadedObject returns null.
      if(pAttributes.getValue("oneStream") != null) {
        fContentProvider = new WspGenCidContentProvider(Options.isTrue(pAttributes.getValue("oneStream")), pAttributes.getValue("varGenDialog"));
      }
      else if(pAttributes.getValue("fileUriInGen") != null) {
        fContentProvider = new WspGenCidContentProvider(pAttributes.getValue("fileUriInGen"), pAttributes.getValue("varGenDialog"));
      }
    }
    return true ;
  }

}
