package com.velvevo.s.fw.properties.loaders.xml;

import com.velvevo.s.fw.util.xml.HExtraitSaxHandler;

import java.net.URL;

/**
 * Base des handlers de balises du fichier d'initialisation de l'application : HInitAppSaxHandler
 * et les parsers des balises déclarées par &lt;declareTag tagName classParser/&gt;. Le handler
 * connait l'URL du fichier lu, pour y résoudre les chemins relatifs.
 */
public abstract class HInitAppSaxHandlerBase extends HExtraitSaxHandler {

  /** URL du fichier d'initialisation en cours de lecture. */
  protected URL fUrlSource = null;

  /**
   * Set before parsing starts. Relative paths in the file are resolved against this URL.
   */
  public void hSetSource(URL pUrl) {
    fUrlSource = pUrl;
  }
}
