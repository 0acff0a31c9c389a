package com.velvevo.s.co.source;

import org.xml.sax.InputSource;

/**
 * Entrée SAX lisant le contenu d'une source, sous l'identifiant système donné.
 */
public class HSaxInputSource extends InputSource {

  public HSaxInputSource(IHSource pSource, String pSystemId) throws Exception {
    // The source's stream is opened at construction, not when parsing starts.
    super(pSource.hGetInputStream());
    setSystemId(pSystemId);
  }

}
