package eu.velvevo.core.webdav;

import com.velvevo.m.co.dialog.webdav.WResultatOptions;

/**
 * Réponse webdav à OPTIONS (en-têtes DAV et Allow) : celle de {@link WResultatOptions}, avec les
 * accesseurs de cette génération.
 */
public class HttpRespOptions extends WResultatOptions {

  public HttpRespOptions() {
  }

  public HttpRespOptions(String pDavVersion) {
    super(pDavVersion);
  }

  public boolean isMOVE() {
    return hIsMOVE();
  }

  /**
   * Returns this so that several setters can be chained.
   */
  public HttpRespOptions setMOVE(boolean pMOVE) {
    hSetMOVE(pMOVE);
    return this;
  }

  /** Copie de cette réponse, à modifier sans toucher celle-ci (souvent partagée). */
  public HttpRespOptions duplicate() {
    return (HttpRespOptions) hClone();
  }
}
