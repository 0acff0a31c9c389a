/*
 * Declares an XPCOM interface with integer and string properties, each a getter/setter pair, and
 * one void process method that takes two strings, a length, a position, a width and a height.
 */
package org.mozilla.xpcom;

/**
 * <p>IComponent scIImgHilight</p>
 */
public interface scIImgHilight extends nsISupports{
	/**
	 * Braced GUID that names this interface for nsISupports-based interface queries.
	 */
	public static final String SCIIMGHILIGHT_IID = "{4a5eff4a-5852-445a-8a15-3fc0c5c99d65}";

	
	public int getStretch();
	public void setStretch(int aStretch);

	public int getSharpness();
	public void setSharpness(int aSharpness);

	public int getBrightness();
	public void setBrightness(int aBrightness);

	public int getAlpha();
	public void setAlpha(int aAlpha);
	
	public int getImgBrightness();
	public void setImgBrightness(int aImgBrightness);
	
	public int getImgContrast();
	public void setImgContrast(int aImgContrast);

	public String getBorderColor();
	/**
	 * The getter and setter take this colour as a String.
	 */
	public void setBorderColor(String aBorderColorHTML);

	public int getBorderSize();
	public void setBorderSize(int aBorderSize);
	
	public int getBorderOpacity();
	public void setBorderOpacity(int aBorderOpacity);
	
	public int getGeometry();
	public void setGeometry(int aGeometry);
/**
 * Returns nothing, so callers get no result value from this call.
 */
public void process(String aSrc,String aDest,int aFileLength,int aPos,int aWidth,int aHeight);


}
