/*
 * Builds an HTML or XHTML page in two passes: the main zone is first written into an in-memory
 * buffer, and then the page's info entries are gathered into the context buffers. The buffered
 * text is then copied to the output writer, where this object is registered as an include
 * resolver. When that text reaches the writer, `inc=` markers are replaced with the gathered
 * buffer contents. The XHTML or HTML variant is chosen once, in `init`, and is used for every
 * later call.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class HtmlPage extends BasePage implements IInclResolver {

  /**
   * Holds the whole page text between writing the main zone and copying it to the output; one
   * buffer per instance, emptied before and after each write.
   */
  HBufferStreamChar fWriterBuf = new HBufferStreamChar();
  /**
   * True when the urn contains "xhtml" anywhere, e.g. "home.xhtml"; selects the XHTML variants of
   * the prepare, fill and resolve helpers.
   */
  boolean fXhtmlInc = false;

  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception {
    super.init(pUrn, pGenerator, pAttributs);
    fXhtmlInc = pUrn.indexOf("xhtml") >= 0;
    return null;
  }

  @Override
  protected void xWritePage(HDialogPages pDialogPage, DynamicInclWriter pWriter, String pEncoding) throws Exception {
    //Ca va permettre d'ajouter les inclusions dynamiques (event les contextualisées) avec des buffers
    fWriterBuf.hClose();
    // The page text is buffered rather than written straight to pWriter so that the info entries
    // are gathered by addInfo2* before any inc= marker in the text passes through the resolver.
    try {
      // Registers this page as a resolver on the output writer, so markers met while fWriterBuf is
      // copied in are answered from this page's buffers.
      pWriter.addInclResolver(this);
      if (fXhtmlInc){
        this.prepareXhtmlBuffers(pDialogPage);
      } else {
        this.prepareHtmlBuffers(pDialogPage);
      }      
      pDialogPage.hGetPageCourante().hGetZone("mainZone").hWriteValue(fWriterBuf, pDialogPage, pDialogPage.hGetAgent(), null);
      if (fXhtmlInc){
        this.addInfo2XhtmlBuffers(pDialogPage);
      } else {
        this.addInfo2HtmlBuffers(pDialogPage);
      }
      fWriterBuf.hWriteIn(pWriter);
    } finally {
      fWriterBuf.hClose();
    }
  }


  // ---------------------------------------------
  //
  // Résolution des balises
  //
  // ---------------------------------------------

  @Override
  public boolean resolveIncl(String pIncl, Writer pWriter, IHDialog pDialog) throws Exception {
    //Ca permet de sortir le resolver de la page web,
    //et de le repousser dans une écriture en mémoire.
    if (pIncl.startsWith("inc=")) {
      if (fXhtmlInc){
        return this.resolveXhtmlInc(pIncl, pWriter, pDialog);
      } else {
        return this.resolveHtmlInc(pIncl, pWriter, pDialog);
      }
    }
    return false;
  }
  
  
}
