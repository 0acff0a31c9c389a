package eu.velvevo.commons.stream;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writer qui encode en UTF-8 les caractères écrits dans un flux d'octets. Fermer le writer vide
 * son tampon dans le flux puis ferme ce flux.
 */
public class Utf8Writer extends OutputStreamWriter {

  public Utf8Writer(OutputStream pStream) {
    // Always UTF-8, never the platform default charset, so the same text gives the same bytes on
    // every JVM.
    super(pStream, StandardCharsets.UTF_8);
  }

}
