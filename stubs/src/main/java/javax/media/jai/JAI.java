package javax.media.jai;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for JAI (Java Advanced Imaging 1.1, served by no registry): the operations that
 * HTransformerScaleJai creates, handed on to javax.imageio and java.awt:
 * "stream" (read an image), "scale" (x and y factors, translations, Interpolation) and "encode"
 * (write to a stream in BMP, GIF, PNG or JPEG).
 */
public class JAI {

  public static final RenderingHints.Key KEY_BORDER_EXTENDER = new RenderingHints.Key(1100) {
    @Override
    public boolean isCompatibleValue(Object pValue) {
      return pValue instanceof BorderExtender;
    }
  };

  /** "stream" : lit l'image d'un SeekableStream. */
  public static RenderedOp create(String pOpName, Object pParam) throws Exception {
    if (!"stream".equalsIgnoreCase(pOpName)) throw new IllegalArgumentException("Opération JAI non disponible : " + pOpName);
    BufferedImage vImage = ImageIO.read((SeekableStream) pParam);
    if (vImage == null) throw new IllegalArgumentException("Format d'image non reconnu.");
    return new RenderedOp(vImage);
  }

  /** "scale" : source, facteur x, facteur y, translation x, translation y, interpolation. */
  public static RenderedOp create(String pOpName, ParameterBlock pBlock, RenderingHints pHints) {
    if (!"scale".equalsIgnoreCase(pOpName)) throw new IllegalArgumentException("Opération JAI non disponible : " + pOpName);
    BufferedImage vSrc = ((RenderedOp) pBlock.getSource(0)).getAsBufferedImage();
    float vScaleX = pBlock.getFloatParameter(0), vScaleY = pBlock.getFloatParameter(1);
    int vWidth = Math.max(1, Math.round(vSrc.getWidth() * vScaleX)), vHeight = Math.max(1, Math.round(vSrc.getHeight() * vScaleY));
    BufferedImage vDest = new BufferedImage(vWidth, vHeight, vSrc.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    Graphics2D vGraphics = vDest.createGraphics();
    try {
      Interpolation vInterp = pBlock.getNumParameters() > 4 ? (Interpolation) pBlock.getObjectParameter(4) : Interpolation.getInstance(Interpolation.INTERP_NEAREST);
      vGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, vInterp.getRenderingHint());
      // A translation crops within the scaled canvas, where JAI shifts the result's bounds.
      vGraphics.drawImage(vSrc, Math.round(pBlock.getFloatParameter(2)), Math.round(pBlock.getFloatParameter(3)), vWidth, vHeight, null);
    } finally {
      vGraphics.dispose();
    }
    return new RenderedOp(vDest);
  }

  /** "encode" : image, flux de sortie, format (BMP, GIF, PNG, JPEG), paramètres d'encodage (ignorés). */
  public static RenderedOp create(String pOpName, Object pImage, Object pOut, Object pFormat, Object pEncodeParam) throws Exception {
    if (!"encode".equalsIgnoreCase(pOpName)) throw new IllegalArgumentException("Opération JAI non disponible : " + pOpName);
    BufferedImage vImage = ((RenderedOp) pImage).getAsBufferedImage();
    String vFormat = ((String) pFormat).toLowerCase(Locale.ROOT);
    if ((vFormat.equals("jpeg") || vFormat.equals("bmp")) && vImage.getColorModel().hasAlpha()) {
      // Ces formats n'ont pas de couche alpha.
      BufferedImage vRgb = new BufferedImage(vImage.getWidth(), vImage.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D vGraphics = vRgb.createGraphics();
      vGraphics.drawImage(vImage, 0, 0, java.awt.Color.WHITE, null);
      vGraphics.dispose();
      vImage = vRgb;
    }
    if (!ImageIO.write(vImage, vFormat, (OutputStream) pOut)) throw new IllegalArgumentException("Encodage non disponible : " + pFormat);
    return (RenderedOp) pImage;
  }
}
