/*
 * Gives one shared instance whose component manager builds components from a contract-ID table
 * holding only the image hilight component, making a new component per call and querying it for
 * the requested interface. That component reads the source file with javax.imageio, scales it by
 * its stretch percentage with bicubic interpolation, and writes it in the format named by the
 * destination's extension, painting transparency white for JPEG and BMP. Its other settings are
 * stored but never applied.
 */
package org.mozilla.xpcom;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * Stand-in for Mozilla's Java-XPCOM bridge (served by no registry) and the native components it
 * would load: the runtime gives a component manager that knows the image component of
 * HTransformerScale (scIImgHilight), whose stand-in resizes an image with java.awt by
 * its stretch percentage and writes it with javax.imageio in the format of the result's extension.
 * Its other settings (sharpness, brightness, border...) are kept but not drawn.
 */
public class Mozilla {

  protected static final Mozilla sInstance = new Mozilla();

  protected final Map<String, Supplier<nsISupports>> fComponents = new HashMap<String, Supplier<nsISupports>>();

  protected Mozilla() {
    fComponents.put("@scenari.org/image/hilight;1", ImgHilight::new);
  }

  public static Mozilla getInstance() {
    return sInstance;
  }

  public nsIComponentManager getComponentManager() {
    return new nsIComponentManager() {
      public nsISupports createInstanceByContractID(String pContractID, nsISupports pDelegate, String pIID) {
        Supplier<nsISupports> vFactory = fComponents.get(pContractID);
        if (vFactory == null) throw new XPCOMException("Composant inconnu : " + pContractID);
        nsISupports vComponent = vFactory.get().queryInterface(pIID);
        if (vComponent == null) throw new XPCOMException("Interface " + pIID + " non supportée par " + pContractID);
        return vComponent;
      }

      public nsISupports queryInterface(String pIID) {
        return NS_ISUPPORTS_IID.equals(pIID) ? this : null;
      }
    };
  }

  /** Erreur d'un appel XPCOM. */
  public static class XPCOMException extends RuntimeException {
    public XPCOMException(String pMessage) {
      super(pMessage);
    }
  }

  /** Le composant d'image. */
  protected static class ImgHilight implements scIImgHilight {
    protected int fStretch = 100, fSharpness, fBrightness, fAlpha, fImgBrightness, fImgContrast, fBorderSize, fBorderOpacity, fGeometry;
    protected String fBorderColor;

    public nsISupports queryInterface(String pIID) {
      return SCIIMGHILIGHT_IID.equals(pIID) || NS_ISUPPORTS_IID.equals(pIID) ? this : null;
    }

    /** Les chemins sont des urls "file:" ; seule l'échelle (fStretch, en %) est appliquée. */
    public void process(String aSrc, String aDest, int aFileLength, int aPos, int aWidth, int aHeight) {
      try {
        File vSrc = xFile(aSrc), vDest = xFile(aDest);
        BufferedImage vImage = ImageIO.read(vSrc);
        if (vImage == null) throw new XPCOMException("Image illisible : " + aSrc);
        int vWidth = Math.max(1, Math.round(vImage.getWidth() * fStretch / 100f)), vHeight = Math.max(1, Math.round(vImage.getHeight() * fStretch / 100f));
        String vName = vDest.getName(), vFormat = vName.substring(vName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (vFormat.equals("jpg")) vFormat = "jpeg";
        boolean vAlpha = !vFormat.equals("jpeg") && !vFormat.equals("bmp");
        BufferedImage vResult = new BufferedImage(vWidth, vHeight, vAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D vGraphics = vResult.createGraphics();
        vGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        vGraphics.drawImage(vImage, 0, 0, vWidth, vHeight, vAlpha ? null : java.awt.Color.WHITE, null);
        vGraphics.dispose();
        if (!ImageIO.write(vResult, vFormat, vDest)) throw new XPCOMException("Format non disponible : " + vFormat);
      } catch (XPCOMException e) {
        throw e;
      } catch (Exception e) {
        throw (XPCOMException) new XPCOMException(e.getMessage()).initCause(e);
      }
    }

    /** "file://tmp/a.png" comme "file:/tmp/a.png" : le chemin qui suit "file:", ses "/" de tête réduits à un. */
    protected static File xFile(String pUrl) {
      String vPath = pUrl.startsWith("file:") ? pUrl.substring(5) : pUrl;
      while (vPath.startsWith("//")) vPath = vPath.substring(1);
      if (vPath.matches("/[A-Za-z]:.*")) vPath = vPath.substring(1);
      return new File(java.net.URLDecoder.decode(vPath, java.nio.charset.StandardCharsets.UTF_8));
    }

    public int getStretch() { return fStretch; }
    public void setStretch(int aStretch) { fStretch = aStretch; }
    public int getSharpness() { return fSharpness; }
    public void setSharpness(int aSharpness) { fSharpness = aSharpness; }
    public int getBrightness() { return fBrightness; }
    public void setBrightness(int aBrightness) { fBrightness = aBrightness; }
    public int getAlpha() { return fAlpha; }
    public void setAlpha(int aAlpha) { fAlpha = aAlpha; }
    public int getImgBrightness() { return fImgBrightness; }
    public void setImgBrightness(int aImgBrightness) { fImgBrightness = aImgBrightness; }
    public int getImgContrast() { return fImgContrast; }
    public void setImgContrast(int aImgContrast) { fImgContrast = aImgContrast; }
    public String getBorderColor() { return fBorderColor; }
    public void setBorderColor(String aBorderColorHTML) { fBorderColor = aBorderColorHTML; }
    public int getBorderSize() { return fBorderSize; }
    public void setBorderSize(int aBorderSize) { fBorderSize = aBorderSize; }
    public int getBorderOpacity() { return fBorderOpacity; }
    public void setBorderOpacity(int aBorderOpacity) { fBorderOpacity = aBorderOpacity; }
    public int getGeometry() { return fGeometry; }
    public void setGeometry(int aGeometry) { fGeometry = aGeometry; }
  }
}
