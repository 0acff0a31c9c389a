/*
 * Extracts header properties from a SWF or FLV source and writes them as one XML element.
 * hTransform reads the first 4096 bytes and builds the header through FlashHeader.buildHeader. It
 * then wraps the result target in a writer and emits an XML declaration followed by a single empty
 * element whose attributes depend on the header type. Any failure is rethrown with an added
 * message. The XML writer and the source are both closed in the finally block, and a failure to
 * close the writer is logged rather than thrown.
 */
package com.velvevo.s.co.transform.flash;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.co.transform.HTransformer;
import com.velvevo.s.co.transform.flash.parser.FlashHeader;
import com.velvevo.s.co.transform.flash.parser.FlvHeader;
import com.velvevo.s.co.transform.flash.parser.SwfHeader;
import com.velvevo.s.co.transform.img.IImgSrc;
import com.velvevo.s.co.transform.img.ImgSrcBase;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.LogMgr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

public class HTransformerFlashProps extends HTransformer {

  @Override
  public void hTransform(Object aSrc, Object aRes, HTransformParams aParams) throws Exception {
    // Declared outside the try so the finally block can close it; it stays null when reading the
    // header fails.
    IXmlWriter writer = null;
    IImgSrc imgSrc = ImgSrcBase.createImgSrc(aSrc);
    try {
      // Récupération du header du fichier
      int nbRead;
      byte[] hdrArray = new byte[4096];
      InputStream is = imgSrc.getInputStream();
      int nbStepRead;
      nbRead = is.read(hdrArray);

      // The same fill loop as for dimensions: reads repeat until 4096 bytes are held or the stream
      // ends, since one read may return less.
      while (nbRead != -1 && nbRead < hdrArray.length) {
        nbStepRead = is.read(hdrArray, nbRead, hdrArray.length - nbRead);
        if (nbStepRead == -1) {
          break;
        }
        nbRead += nbStepRead;
      }
      // The header is built before any writer exists, so a source that fails here never causes a
      // File result to be opened.
      FlashHeader flashHeader = FlashHeader.buildHeader(hdrArray, is);
      
      
      // Création du writer
      Writer wtr = null;
      // OutputStream and File results are encoded as UTF-8 to match the declaration written below,
      // while a Writer result is used as given with its own encoding.
      if (aRes instanceof OutputStream) {
        wtr = new OutputStreamWriter((OutputStream) aRes, "UTF-8");
      } else if (aRes instanceof File) {
        wtr = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream((File) aRes)), "UTF-8");
      } else if (aRes instanceof Writer) {
        wtr = (Writer) aRes;
      }
      writer = new XmlWriterAppendable(wtr);
      
      // En-tete
      writer.writeHeaderXml("utf-8");
      if(flashHeader instanceof SwfHeader){
        SwfHeader swfHeader = (SwfHeader) flashHeader;
        // Define ElementName
        writer.writeStartTag("swfHeader");
        writer.writeAttribute("signature", swfHeader.getSignature());
        writer.writeAttribute("version", HCharSeqUtil.hGetIntToString(swfHeader.getVersion()));
        writer.writeAttribute("frameRate", String.valueOf(swfHeader.getFrameRate()));
        writer.writeAttribute("numberOfFrames", String.valueOf(swfHeader.getNumberOfFrames()));
        // -- element Rect
        writer.writeAttribute("x1", HCharSeqUtil.hGetIntToString(swfHeader.getMinX()));
        writer.writeAttribute("y1", HCharSeqUtil.hGetIntToString(swfHeader.getMinY()));
        writer.writeAttribute("x2", HCharSeqUtil.hGetIntToString(swfHeader.getMaxX()));
        writer.writeAttribute("y2", HCharSeqUtil.hGetIntToString(swfHeader.getMaxY()));
        writer.writeEndEmptyTag();
      }else if(flashHeader instanceof FlvHeader){
        FlvHeader flvHeader = (FlvHeader) flashHeader;

        // Define ElementName
        writer.writeStartTag("flvHeader");
        writer.writeAttribute("version", HCharSeqUtil.hGetIntToString(flvHeader.getVersion()));
        writer.writeAttribute("hasAudio", String.valueOf(flvHeader.getHasAudio()));
        writer.writeAttribute("hasVideo", String.valueOf(flvHeader.getHasVideo()));
        writer.writeAttribute("duration", String.valueOf(flvHeader.getDuration()));
        writer.writeAttribute("audioCodec", flvHeader.getAudioCodec());
        writer.writeAttribute("audioSampleRate", String.valueOf(flvHeader.getAudioSampleRate()));
        writer.writeAttribute("audioSampleSize", String.valueOf(flvHeader.getAudioSampleSize()));
        writer.writeAttribute("audioType", flvHeader.getAudioType());
        writer.writeAttribute("videoCodec", flvHeader.getVideoCodec());
        writer.writeAttribute("frameType", flvHeader.getFrameType());
        writer.writeAttribute("width", HCharSeqUtil.hGetIntToString(flvHeader.getWidth()));
        writer.writeAttribute("height", HCharSeqUtil.hGetIntToString(flvHeader.getHeight()));
        writer.writeEndEmptyTag();
      }else{
        // Define ElementName
        writer.writeEmptyTag("formatUnknown"); 
      }
    } catch (Exception e) {
      // LogMgr attaches a message to the exception and returns it, and that value is rethrown; the
      // cast relies on addMessage returning an Exception.
      throw (Exception) LogMgr.addMessage(e, "Echec \u00e0 l'extraction des propri\u00e9t\u00e9s d'une image.");
    } finally {
      // A close failure is only published, so imgSrc.close() below still runs and any exception
      // already thrown is not replaced.
      try {
        if (writer != null) {
          writer.close();
        }
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
      imgSrc.close();
    }
  }

  @Override
  public boolean hIsSrcAllowed(Class aSrc, HTransformParams aParams) {
    return ImgSrcBase.isSrcAllowed(aSrc, aParams);
  }

  @Override
  public boolean hIsResAllowed(Class aProdData, HTransformParams aParams) {
    // The accepted result kinds are the three that the writer selection in hTransform handles.
    return File.class.isAssignableFrom(aProdData) || OutputStream.class.isAssignableFrom(aProdData) || Writer.class.isAssignableFrom(aProdData);
  }

  @Override
  public String hGetMimeType(HTransformParams aParams) throws Exception {
    return "text/xml";
  }

  @Override
  public String hGetFileExtension(HTransformParams aParams) throws Exception {
    return ".xml";
  }
  
  /**
   * Runs the transform on a local SWF file and prints the XML it produces.
   */
  public static void main(String[] args) {
    try {
      HTransformerFlashProps transformer = new HTransformerFlashProps();
      StringWriter result = new StringWriter();
      File f = new File("C:\\test2.swf");
      transformer.hTransform(f, result, HTransformParams.hNewParamsTransformOfType("swf2props"));
      System.out.println(result.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
