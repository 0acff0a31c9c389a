package eu.velvevo.wsp.wspsvc.skinset;

import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du service de wsp des jeux de skins :
 * <pre>
 * &lt;service code="skinSet" type="eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSetLoader"/&gt;
 * </pre>
 */
public class WspSvcSkinSetLoader extends WspSvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element creates the service, and its optional code attribute overrides the
    // default skinSet code. Other elements are left unhandled.
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      fSvc = new WspSvcSkinSet(vCode != null ? vCode : WspSvcSkinSet.SVCCODE_skinSet);
      return true;
    }
    return false;
  }
}
