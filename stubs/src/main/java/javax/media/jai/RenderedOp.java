package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * Stand-in for JAI's RenderedOp (Java Advanced Imaging 1.1, served by no registry): the result
 * of a JAI.create operation, here an image already computed.
 */
public class RenderedOp {

  protected final BufferedImage fImage;

  public RenderedOp(BufferedImage pImage) {
    fImage = pImage;
  }

  public int getWidth() {
    return fImage.getWidth();
  }

  public int getHeight() {
    return fImage.getHeight();
  }

  public BufferedImage getAsBufferedImage() {
    return fImage;
  }
}
