package eu.velvevo.wsp.wspsvc.ctid;

import eu.velvevo.wsp.wspsvc.WspSvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Loader du service de wsp des ctId (ids de contenu) :
 * <pre>
 * &lt;service code="ctId" type="eu.velvevo.wsp.wspsvc.ctid.WspSvcCtIdLoader" unicityStrength="6" lowercase="false"/&gt;
 * </pre>
 * unicityStrength : longueur des ctId créés (3 au moins) ; lowercase : ctId en minuscules seulement.
 */
public class WspSvcCtIdLoader extends WspSvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue("code");
      // Without a code attribute, the service gets SVCCODE_ctId.
      WspSvcCtId vSvc = new WspSvcCtId(vCode != null ? vCode : WspSvcCtId.SVCCODE_ctId);
      String vStrength = pAttributes.getValue("unicityStrength");
      // The value is trimmed. A non-numeric value throws NumberFormatException and fails the load,
      // and an absent one keeps the service's default.
      if (vStrength != null) vSvc.setUnicityStrength(Integer.parseInt(vStrength.trim()));
      // Only the exact value "true" turns lowercase on.
      vSvc.setLowercase("true".equals(pAttributes.getValue("lowercase")));
      fSvc = vSvc;
      return true;
    }
    return false;
  }
}
