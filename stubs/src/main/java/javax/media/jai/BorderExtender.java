package javax.media.jai;

/**
 * Stand-in for JAI's BorderExtender (Java Advanced Imaging 1.1, served by no registry): the
 * border kind that HTransformerScaleJai passes as a hint; java.awt's scaling clamps at the edges.
 */
public class BorderExtender {

  public static final int BORDER_ZERO = 0;
  public static final int BORDER_CONST = 1;
  public static final int BORDER_COPY = 2;
  public static final int BORDER_REFLECT = 3;
  public static final int BORDER_WRAP = 4;

  protected final int fType;

  protected BorderExtender(int pType) {
    fType = pType;
  }

  /**
   * Only keeps pType; JAI's createInstance returns an extender that fills borders.
   */
  public static BorderExtender createInstance(int pType) {
    return new BorderExtender(pType);
  }
}
