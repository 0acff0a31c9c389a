package eu.velvevo.wsp.service.cidprovider;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fournisseur des hôtes cid, les serveurs auxquels les contenus des wsp sont envoyés (contenu d'un
 * export ou d'une génération) : chaque hôte déclaré donne l'url de son manifeste, sa nature (is),
 * son usage ({@link ECidHostUse}) et les url des ressources qu'il sert. Le dialogue GetManifests
 * ({@link SvcCidProviderDialog}) rend les hôtes que retient son filtre. Les url sont celles du
 * service des contenus distants (code {@link #getSvcRemoteContentCode()}).
 */
public class SvcCidProvider extends SvcBase {

  /** Usage d'un hôte : contenus exportés, contenus générés, ou les deux. */
  public static enum ECidHostUse {
    export, gen, both
  }

  /** Hôte cid déclaré. */
  public static class CidHost {

    protected String fManifestUrl;

    protected String fIs;

    protected ECidHostUse fUse;

    /** Débuts des url des ressources servies par l'hôte. */
    protected List<String> fResUrls;

    public CidHost(String pManifestUrl, String pIs, ECidHostUse pUse, List<String> pResUrls) {
      fManifestUrl = pManifestUrl;
      fIs = pIs;
      fUse = pUse;
      fResUrls = pResUrls;
    }

    public String getManifestUrl() {
      return fManifestUrl;
    }

    public String getIs() {
      return fIs;
    }

    public ECidHostUse getUse() {
      return fUse;
    }

    /** Vrai si l'url de ressource commence par l'une des url de ressources de l'hôte. */
    public boolean matchesForResUrl(String pResUrl) {
      // A null url matches no host. A host declared without resUrls has an empty list, so it
      // matches nothing.
      if (pResUrl == null) return false;
      for (String vResUrl : fResUrls) {
        if (pResUrl.startsWith(vResUrl)) return true;
      }
      return false;
    }
  }

  /**
   * Hosts are kept in declaration order, and GetManifests returns them in this same order.
   */
  protected List<CidHost> fHosts = new ArrayList<CidHost>();

  /**
   * This is the default code. The loader replaces it only when the svcRemoteContent attribute is
   * present.
   */
  protected String fSvcRemoteContentCode = "remoteContent";

  protected ISvcRemoteContent fSvcRemoteContent = null;

  public void addHost(CidHost pHost) {
    fHosts.add(pHost);
  }

  /** Les hôtes déclarés, dans l'ordre de leur déclaration. */
  public List<CidHost> getHosts() {
    // This is a read-only view over the live list: hosts added later show through, but callers
    // cannot add or remove hosts.
    return Collections.unmodifiableList(fHosts);
  }

  public String getSvcRemoteContentCode() {
    return fSvcRemoteContentCode;
  }

  public void setSvcRemoteContentCode(String pCode) {
    fSvcRemoteContentCode = pCode;
  }

  public ISvcRemoteContent getSvcRemoteContent() {
    return fSvcRemoteContent;
  }

  @Override
  public ISvcDialog newDialog() throws Exception {
    return new SvcCidProviderDialog(this);
  }

  /** Lie le service des contenus distants ; il doit être déclaré dans l'univers. */
  @Override
  public void initAndLinkSvcs() throws Exception {
    // A missing service gives null and the error below. A service under that code that is not an
    // ISvcRemoteContent fails the cast with ClassCastException.
    fSvcRemoteContent = (ISvcRemoteContent) getUniverse().getService(fSvcRemoteContentCode);
    if (fSvcRemoteContent == null) throw LogMgr.newException("Le service '%s' utilisé par le service '%s' n'est pas déclaré.", fSvcRemoteContentCode, fCode);
  }
}
