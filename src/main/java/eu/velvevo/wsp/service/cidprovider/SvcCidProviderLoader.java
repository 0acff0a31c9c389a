/*
 * Reads the cidProvider service declaration. The root element creates the provider, applies its
 * optional svcRemoteContent code and declares it in the universe. Each cidHost element that
 * follows adds one host to that provider. Any other element goes to the base loader.
 */
package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.util.Arrays;

import org.xml.sax.Attributes;

/**
 * Loader du fournisseur des hôtes cid :
 * <pre>
 * &lt;service code="cidProvider" type="eu.velvevo.wsp.service.cidprovider.SvcCidProviderLoader" [svcRemoteContent="remoteContent"]&gt;
 *   &lt;cidHost manifestUrl="..." is="..." use="export|gen|both" resUrls="(débuts des url des ressources servies, séparés par des espaces)"/&gt;...
 * &lt;/service&gt;
 * </pre>
 * Sans use, l'hôte sert les deux usages.
 */
public class SvcCidProviderLoader extends SvcLoaderBase {

  public static final String TAG_CIDHOST = "cidHost";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      // A failure here is logged instead of thrown, so the rest of the document is still read.
      try {
        SvcCidProvider vSvc = new SvcCidProvider();
        if (pAttributes.getValue("svcRemoteContent") != null) vSvc.setSvcRemoteContentCode(pAttributes.getValue("svcRemoteContent"));
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      return true;
    }
    if (pLocalName.equals(TAG_CIDHOST)) {
      // Hosts are dropped when the root failed before fCurrentService was set.
      if (fCurrentService == null) return true;
      // A given use must be an exact enum name, since valueOf throws on "Both". A missing use
      // means both.
      String vUse = pAttributes.getValue("use");
      // Without resUrls the host gets an empty list, so matchesForResUrl is false for every url.
      String vResUrls = pAttributes.getValue("resUrls");
      ((SvcCidProvider) fCurrentService).addHost(new SvcCidProvider.CidHost(pAttributes.getValue("manifestUrl"), pAttributes.getValue("is"),
          vUse != null ? SvcCidProvider.ECidHostUse.valueOf(vUse) : SvcCidProvider.ECidHostUse.both,
          vResUrls != null ? Arrays.asList(ObjectConverter.getStringList(vResUrls)) : Arrays.<String>asList()));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
