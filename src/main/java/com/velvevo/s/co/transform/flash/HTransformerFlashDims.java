/*
 * Measures a SWF or FLV source and writes its pixel width and height as text. hTransform reads the
 * first 4096 bytes and passes them, with the rest of the stream, to FlashHeader.buildHeader. It
 * then copies the header's dimensions onto the image source and lets ImgUtil apply the size rules
 * and output rules to write the result. The source is closed whether or not the transform fails.
 */
package com.velvevo.s.co.transform.flash;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.flash.parser.FlashHeader;
import com.velvevo.s.co.transform.flash.parser.FlvHeader;
import com.velvevo.s.co.transform.flash.parser.SwfHeader;
import com.velvevo.s.co.transform.img.IImgSrc;
import com.velvevo.s.co.transform.img.ImgSrcBase;
import com.velvevo.s.co.transform.img.ImgUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

public class HTransformerFlashDims extends HTransformer {

  /**
   * Rectangle en twips (1/20 px)
   */
  public static final int SWFUNIT_PER_PX = 20;

  /**
    * Regle de rangement de la taille.
    */
  public static final String PARAM_SIZERULES = "sizeRules";

  /**
    * Regle de rangement de la chaine en sortie.
    */
  public static final String PARAM_OUTPUT_RULES = "outRules";

  @Override
  public void hTransform(Object aSrc, Object aRes, HTransformParams aParams) throws Exception {
    IImgSrc src = ImgSrcBase.createImgSrc(aSrc);
    try {
      src.setWidthDpi(72);
      src.setHeightDpi(72);
      
      int nbRead;
      byte[] hdrArray = new byte[4096];
      InputStream is = src.getInputStream();
      int nbStepRead;
      nbRead = is.read(hdrArray);
  
      // A single read may return fewer bytes than asked, so reading repeats until the buffer is
      // full or the stream ends; if the first read already returns -1 the loop is skipped, and a
      // short source leaves the tail of the buffer as zeros.
      while (nbRead != -1 && nbRead < hdrArray.length) {
        nbStepRead = is.read(hdrArray, nbRead, hdrArray.length - nbRead);
        if (nbStepRead == -1) {
          break;
        }
        nbRead += nbStepRead;
      }
      FlashHeader flashHeader = FlashHeader.buildHeader(hdrArray, is);
      if(flashHeader instanceof SwfHeader){
        SwfHeader swfHeader = (SwfHeader) flashHeader;
        // The SWF rectangle is in twips and integer division truncates, e.g. minX 0 and maxX 11000
        // give 550 px, and maxX 11019 also gives 550.
        src.setWidth((swfHeader.getMaxX() - swfHeader.getMinX()) / SWFUNIT_PER_PX);
        src.setHeight((swfHeader.getMaxY() - swfHeader.getMinY()) / SWFUNIT_PER_PX);
      }else if(flashHeader instanceof FlvHeader){
        FlvHeader flhHeader = (FlvHeader) flashHeader;
        // The FLV header gives pixels directly; for any other header type the width and height are
        // left as the source already had them.
        src.setWidth(flhHeader.getWidth());
        src.setHeight(flhHeader.getHeight());
      }

      // Ecriture des props
      ImgUtil.getPropsFromRules(src, ImgUtil.getSizeFromRules(src, aParams.hGetValueParam(PARAM_SIZERULES)), aParams.hGetValueParam(PARAM_OUTPUT_RULES), aRes);
    } finally {
      src.close();
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class aSrc, HTransformParams aParams) {
    return ImgSrcBase.isSrcAllowed(aSrc, aParams);
  }

  @Override
  public boolean hIsResAllowed(Class aClass, HTransformParams aParams) {
    // Only files, output streams and appendables are accepted, which fits the plain-text output
    // declared below.
    return File.class.isAssignableFrom(aClass) || OutputStream.class.isAssignableFrom(aClass) || Appendable.class.isAssignableFrom(aClass);
  }

  @Override
  public String hGetMimeType(HTransformParams aParams) throws Exception {
    return "text/plain";
  }

  @Override
  public String hGetFileExtension(HTransformParams aParams) throws Exception {
    return ".txt";
  }
  
  /**
   * Runs the transform on a local SWF file with an output pattern rule and prints the resulting
   * text.
   */
  public static void main(String[] args) {
    try {
      HTransformerFlashDims transformer = new HTransformerFlashDims();
      StringWriter result = new StringWriter();
      File f = new File("C:\\test.swf");
      transformer.hTransform(f, result, HTransformParams.hNewParamsTransformByQueryString("transform=swf2dims&outRules=Str(pattern'$wpx,$hpx')", "UTF-8"));
      System.out.println(result.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
