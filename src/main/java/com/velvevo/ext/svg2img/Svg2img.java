/*
 * Converts SVG DOM documents to PNG or JPEG output streams with Batik transcoders, and parses an
 * SVG DOM from a stream. Each hint is set only when its argument is non-null, or for dpi non-zero,
 * so the transcoder defaults apply otherwise. A document from hGetDom can be passed straight to
 * either transform method.
 */
package com.velvevo.ext.svg2img;

import java.awt.Paint;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;

public class Svg2img {

  public static void hTransformToPng(Document pSvgDomIn, OutputStream pOutputStreamJpegOut, Float pWidth, Paint pPaintBackground,
      Float pMaxHeightOptional) throws Exception {
    PNGTranscoder lPngTranscoder = new PNGTranscoder();
    if (pWidth != null) {
      lPngTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, pWidth);
    }
    if (pPaintBackground != null) {
      lPngTranscoder.addTranscodingHint(PNGTranscoder.KEY_BACKGROUND_COLOR, pPaintBackground);
    }
    if (pMaxHeightOptional != null) {
      // Caps the output image height; the key is one the image transcoders share.
      lPngTranscoder.addTranscodingHint(JPEGTranscoder.KEY_MAX_HEIGHT, pMaxHeightOptional);
    }

    lPngTranscoder.transcode(new TranscoderInput(pSvgDomIn), new TranscoderOutput(pOutputStreamJpegOut));

  }

  public static void hTransformToJpeg(Document pSvgDomIn, OutputStream pOutputStreamJpegOut, Float pWidth, Paint pPaintBackground,
      Float pQuality, int pDpi, Float pMaxHeightOptional) throws Exception {
    JPEGTranscoder lJpegTranscoder = new JPEGTranscoder();
    if (pWidth != null) {
      lJpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, pWidth);
    }
    if (pPaintBackground != null) {
      lJpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_BACKGROUND_COLOR, pPaintBackground);
    }
    if (pQuality != null) {
      lJpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, pQuality);
    }
    // Converts dots per inch to millimetres per pixel, for example 300 dpi gives 25.4 / 300, about
    // 0.0847; 0 leaves the default.
    if (pDpi != 0) {
      Float lPixUnit = new Float(25.4 / pDpi);
      lJpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, lPixUnit);
    }
    if (pMaxHeightOptional != null) {
      lJpegTranscoder.addTranscodingHint(JPEGTranscoder.KEY_MAX_HEIGHT, pMaxHeightOptional);
    }

    lJpegTranscoder.transcode(new TranscoderInput(pSvgDomIn), new TranscoderOutput(pOutputStreamJpegOut));

  }

  public static Document hGetDom(String pFilePath, InputStream pIn) throws Exception {
    // pFilePath serves as the document URI for resolving relative references, while the content is
    // read from pIn.
    String lParser = XMLResourceDescriptor.getXMLParserClassName();
    SAXSVGDocumentFactory lDocumentFactory = new SAXSVGDocumentFactory(lParser);
    Document lDocument = lDocumentFactory.createDocument(pFilePath, pIn);
    return lDocument;
  }
}
