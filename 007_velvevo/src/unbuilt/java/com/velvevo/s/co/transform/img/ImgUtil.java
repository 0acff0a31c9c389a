package com.velvevo.s.co.transform.img;

public class ImgUtil {

  private ImgUtil( ) {  }
 
  public static float getWidth( float pInitW, float pInitH, float pRatio, float pMinW, float pMinH,float pMaxW,float pMaxH) {
    return getSize( pInitW,pInitH, pRatio, pMinW,pMinH,pMaxW,pMaxH).getWidth();
  }
  public static float getHeight( float pInitW, float pInitH, float pRatio, float pMinW, float pMinH,float pMaxW,float pMaxH) {
    return getSize( pInitW,pInitH, pRatio, pMinW,pMinH,pMaxW,pMaxH).getHeight();
  }
  public static Size getSize( float pInitW, float pInitH, float pRatio, float pMinW, float pMinH,float pMaxW,float pMaxH) {
    float w = pInitW;
    float h = pInitH;
    // A ratio of 1, or one that is not positive, leaves the initial size.
    if(pRatio!=1f && pRatio>0) {
      h *= pRatio;
      w *= pRatio;
    } 
    //Ajustements min et max
    //Minimum
    if(w<pMinW) {
      //D'abord mis à la largeur minimum
      h = (h/w)*pMinW;
      // Each adjustment keeps the aspect ratio: 200x100 with a minimum width of 300 becomes
      // 300x150.
      w = pMinW;
    }
    if(h<pMinH) {
      // Puis à la hauteur minimum s'il ne la respecte pas
      w = (w/h)*pMinH;
      h = pMinH;
    }
    //Maximum
    if(pMaxW>0 && w>pMaxW) {
      //D'abord mis à la largeur maximum
      h = (h/w)*pMaxW; 
      // Maximums are applied after minimums and override them: 300x150 with a maximum width of 250
      // becomes 250x125. A maximum of 0 or less means no limit.
      w = pMaxW;
    }
    if(pMaxH>0 && h>pMaxH) {
      // Puis à la hauteur maximum s'il ne la respecte pas
      w = (w/h)*pMaxH;
      h = pMaxH;
    }
    return new Size( w,h);
  }
  
  
 static public class Size{
    public float fWidth = 0f;
    public float fHeight = 0f;
    public Size(float pW, float pH) {
      fWidth = pW;
      fHeight = pH; 
    }
    public float getHeight( ) {  return fHeight; }
    public void setHeight( float pHeight ) { fHeight = pHeight; }
    public float getWidth( ) {  return fWidth; }
    public void setWidth( float pWidth ) { fWidth = pWidth; }
  }
  
}
