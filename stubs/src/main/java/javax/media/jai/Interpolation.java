package javax.media.jai;

import java.awt.RenderingHints;

/**
 * Stand-in for JAI's Interpolation (Java Advanced Imaging 1.1, served by no registry): the kinds
 * HTransformerScaleJai asks for, mapped onto java.awt's interpolation hints (BICUBIC_2 is bicubic).
 */
public class Interpolation {

  public static final int INTERP_NEAREST = 0;
  public static final int INTERP_BILINEAR = 1;
  public static final int INTERP_BICUBIC = 2;
  public static final int INTERP_BICUBIC_2 = 3;

  protected final int fType;

  protected Interpolation(int pType) {
    fType = pType;
  }

  public static Interpolation getInstance(int pType) {
    if (pType < INTERP_NEAREST || pType > INTERP_BICUBIC_2) throw new IllegalArgumentException("Interpolation " + pType);
    return new Interpolation(pType);
  }

  /** La valeur de RenderingHints.KEY_INTERPOLATION équivalente. */
  public Object getRenderingHint() {
    if (fType == INTERP_NEAREST) return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    if (fType == INTERP_BILINEAR) return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
  }
}
