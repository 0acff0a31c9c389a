package com.velvevo.s.co.transform.img;

public class ImgUtil {

  private ImgUtil(){
    super();
  }
  
  /**
   * Convenience wrapper: computes the full size with getSize and keeps only the width.
   */
  public static float getWidth(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getWidth();
  }
  
  public static float getHeight(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    return getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getHeight();
  }
  
  /**
   * Scale first, then the min bounds, then the max bounds. Each step keeps the aspect ratio, and a
   * later step overrides an earlier one, so max bounds win over min bounds. Example: 200x100 with
   * minWidth 400 gives 400x200.
   */
  public static Size getSize(float pWidth, float pHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight) {
    float fWidth = pWidth;
    float fHeight = pHeight;
    // A scale of zero or less is ignored.
    if (pScale != 1.0f && pScale > 0.0f) {
      fHeight = fHeight * pScale;
      fWidth = fWidth * pScale;
    }
    if (fWidth < pMinWidth) {
      fHeight = (fHeight / fWidth) * pMinWidth;
      fWidth = pMinWidth;
    }
    if (fHeight < pMinHeight) {
      fWidth = (fWidth / fHeight) * pMinHeight;
      fHeight = pMinHeight;
    }
    // A max bound of zero or less means no limit.
    if ((pMaxWidth > 0.0f) && (fWidth > pMaxWidth)) {
      fHeight = (fHeight / fWidth) * pMaxWidth;
      fWidth = pMaxWidth;
    }
    if ((pMaxHeight > 0.0f) && (fHeight > pMaxHeight)) {
      fWidth = (fWidth / fHeight) * pMaxHeight;
      fHeight = pMaxHeight;
    }
    return new Size(fWidth, fHeight);
  }

  /**
   * Vrai si l'image, tournée de 90°, s'affiche plus grande dans les mêmes bornes que sans
   * rotation (getSize appliqué aux deux sens).
   */
  public static boolean isRotatePrefered(int pWidth, int pHeight, float pScale, int pMinWidth, int pMinHeight, int pMaxWidth, int pMaxHeight) {
    if (pWidth <= 0 || pHeight <= 0) return false;
    Size vStraight = getSize(pWidth, pHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
    Size vRotated = getSize(pHeight, pWidth, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight);
    return vRotated.getWidth() * vRotated.getHeight() > vStraight.getWidth() * vStraight.getHeight();
  }

  /**
   * Mutable holder for the result of getSize.
   */
  public static class Size {

    public float fWidth = 0.0f;

    public float fHeight = 0.0f;

    public Size(float pWidth, float pHeight) {
      fWidth = pWidth;
      fHeight = pHeight;
    }

    public float getHeight() {
      return this.fHeight;
    }

    public void setHeight(float pHeight) {
      this.fHeight = pHeight;
    }

    public float getWidth() {
      return this.fWidth;
    }

    public void setWidth(float pWidth) {
      this.fWidth = pWidth;
    }

  }

}
