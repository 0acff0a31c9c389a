/*
 * Renders an HTML or XHTML page from the current page's mainZone and acts as the inclusion
 * resolver for inc= markers in its output; init selects XHTML handling when the page type contains
 * xhtml. xWritePage renders into a private buffer and copies it into the DynamicInclWriter only
 * after the add-info step, so inclusions are resolved once that step has run.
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

   HBufferStreamChar fWriterBuf = new HBufferStreamChar();
   boolean fXhtmlInc = false;

   public ContentHandler init(final String pType, final IGenerator pGenerator, final Attributes pAttributes) throws Exception {
      super.init(pType, pGenerator, pAttributes);
      fXhtmlInc = (pType.indexOf("xhtml")>=0);
      return null;
   }

   protected void xWritePage(final HDialogPages pDialog, final DynamicInclWriter pWriter, final String pEncoding) throws Exception {
      // Cleared before and after use because this buffer field is reused from one page to the
      // next.
      fWriterBuf.hClose();
      try {
         pWriter.addInclResolver(this);
         if (fXhtmlInc) {
            prepareXhtmlBuffers(pDialog);
         } else {
            prepareHtmlBuffers(pDialog);
         }
         pDialog.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, pDialog, pDialog.hGetAgent(), null);
         if (fXhtmlInc) {
            addInfo2XhtmlBuffers(pDialog);
         } else {
            addInfo2HtmlBuffers(pDialog);
         }
         fWriterBuf.hWriteIn(pWriter);
      } finally {
         fWriterBuf.hClose();
      }
   }

   public boolean resolveIncl(final String pIncl, final Writer pWriter, final IHDialog pIDialog) throws Exception {
      if (pIncl.startsWith("inc=")) {
         if (fXhtmlInc) {
           return resolveXhtmlInc(pIncl, pWriter, pIDialog);
         } else {
           return resolveHtmlInc(pIncl, pWriter, pIDialog);
         }
      }
      // Other inclusions are left to later resolvers or written back as text.
      return false;
  }

}
