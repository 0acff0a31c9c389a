package com.velvevo.s.fw.utils.stream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Flux d'octets qu'on lit par un InputStream ou qu'on déverse dans un OutputStream.
 */
public interface IHStream {

  /**
   * Retourne un flux d'entrée sur le contenu.
   * 
   * @param pCloseWhenInputStreamIsClosed fermer le flux retourné ferme aussi ce stream, quand
   *          l'implémentation le permet.
   */
  public InputStream hGetInputStream(boolean pCloseWhenInputStreamIsClosed) throws Exception;

  /**
   * Ecrit le contenu dans pOutput, laissé ouvert.
   */
  public void hWriteIn(OutputStream pOutput) throws Exception;

  /**
   * Libère les ressources du stream, qui ne peut plus être lu ensuite.
   */
  public void hClose();

}
