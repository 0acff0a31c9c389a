package com.velvevo.s.fw.utils.stream;

import java.io.InputStream;

/**
 * Flux d'entrée vide : toute lecture rend la fin de flux. Sans état, il est partagé par
 * {@link #sSingleton} et peut être fermé ou relu sans effet.
 */
public class HInputStreamEmpty extends InputStream {

  public static final HInputStreamEmpty sSingleton = new HInputStreamEmpty();

  /**
   * Protected, so only subclasses create further instances; other code uses sSingleton.
   */
  protected HInputStreamEmpty() {
  }

  @Override
  public int read() {
    return -1;
  }

  @Override
  public int read(byte[] pBuf, int pOff, int pLen) {
    // Comme tout InputStream, une demande de 0 octet rend 0 et non la fin de flux.
    return pLen == 0 ? 0 : -1;
  }

}
