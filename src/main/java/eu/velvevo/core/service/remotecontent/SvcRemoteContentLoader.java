package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.core.service.httpclient.SvcHttpClient;
import eu.velvevo.fw.log.ILogMsg;
import eu.velvevo.fw.log.LogMgr;

import java.net.URI;
import java.net.http.HttpClient;

import org.xml.sax.Attributes;

/**
 * Loader du service des contenus distants, qui sert toutes les url par un accès http qui suit les
 * redirections :
 * <pre>
 * &lt;service code="remoteContent" type="eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader"&gt;
 *   &lt;alias name="..." url="(url de base)"/&gt;
 *   &lt;alias name="(le même)" url="(nouvelle url de base : les url sous l'ancienne y migrent)"/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcRemoteContentLoader extends SvcLoaderBase {

  @SuppressWarnings("unchecked")
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCode = pAttributes.getValue(TAG_ROOT_ATT_CODE);
      try {
        SvcRemoteContent vSvc = new SvcRemoteContent();
        // Every url goes through this single access (its predicate accepts all). With
        // Redirect.NORMAL the client follows redirects except from https to http.
        vSvc.addHttpAccess(new SvcHttpClient.HttpAccess((IPredicate<URI>) IPredicate.PREDICATE_TRUE, HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)));
        fCurrentService = vSvc;
        vSvc.declareInUniverse(fUniverse, vCode);
      } catch (Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, fCurrentDocSource);
      }
      // The root element counts as handled even when the service failed to load.
      return true;
    }
    if (pLocalName == "alias") {
      // Aliases are added in document order, so a later element with the same name replaces the
      // base url and turns the earlier one into a former url. The check skips aliases when no
      // service is current.
      if (fCurrentService != null) ((SvcRemoteContent) fCurrentService).addAlias(pAttributes.getValue("name"), pAttributes.getValue("url"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }
}
