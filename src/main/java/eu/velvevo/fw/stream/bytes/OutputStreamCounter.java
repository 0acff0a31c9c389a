package eu.velvevo.fw.stream.bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Un {@link OutputStream} juste reservé à compter les octets. Utile lorsque l'on a besoin de connaître la taille d'un flux sans avoir à le stocker (blob, image, ...)
 */
public class OutputStreamCounter extends OutputStream {
  protected int fCount = 0;

  @Override
  public void write(byte[] pBytes, int pOff, int pLen) throws IOException {
    // pLen is added without checking the array or offsets. The int can overflow past 2 GiB.
    fCount = fCount + pLen;
  }

  @Override
  public void write(byte[] pBytes) throws IOException {
    fCount = fCount + pBytes.length;
  }

  @Override
  public void write(int pByte) throws IOException {
    fCount++;
  }

  /**
   * Retourne le nombre d'octets envoyés sur ce flux.
   * 
   * @return Nombre d'octets.
   */
  public int getLength() {
    return fCount;
  }

  /**
   * Remet le compteur à zero.
   */
  public void resetCounter() {
    fCount = 0;
  }

}
