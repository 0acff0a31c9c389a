/*
 * Wraps the rendered mainZone of the current page in an XSLT 1.0 stylesheet element, whose
 * namespace declarations and exclude-result-prefixes are collected in context buffers. init
 * chooses XHTML or HTML inclusion handling from the page type, and only in those modes is the page
 * registered as a resolver for inc= inclusions. xWritePage prepares the buffers, renders the body
 * into fWriterBuf and lets the page's infos fill the buffers. Only then does it write the header,
 * so every declaration is known before the root element is opened.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.IHDonnee;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.fw.utils.stream.HBufferStreamChar;

import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

public class XslPage extends BasePage implements IInclResolver {

   
   /**
    * Context buffer key, and also the prefix of page info keys of the form xslExcludePrefix:name,
    * whose values go into exclude-result-prefixes.
    */
   public static final String BUFFER_XSL_EXCLUDE_PREFIX = "xslExcludePrefix";

   HBufferStreamChar fWriterBuf = new HBufferStreamChar();
   boolean fXhtmlInc = false;
   boolean fHtmlInc = false;

   public ContentHandler init(final String pType, final IGenerator pGenerator, final Attributes pAttributes) throws Exception {
      super.init(pType, pGenerator, pAttributes);
      // xhtml is tested first because any type containing xhtml also contains html; a type with
      // neither disables inclusion resolution.
      if (pType.indexOf("xhtml")>=0) {
         fXhtmlInc = true;
      } else if (pType.indexOf("html")>=0) {
         fHtmlInc = true;
      }
      return null;
   }

   protected void xWritePage(final HDialogPages pDialog, final DynamicInclWriter pWriter, final String pEncoding) throws Exception {
      Map ns = prepareNsBuffer(pDialog);
      Collection xslExcludePrefix = prepareXslExcludePrefixBuffer(pDialog);
      if (fXhtmlInc || fHtmlInc) {
         pWriter.addInclResolver(this);
         if (fXhtmlInc) {
            prepareXhtmlBuffers(pDialog);
         } else if (fHtmlInc) {
            prepareHtmlBuffers(pDialog);
         }
      }
      fWriterBuf.hClose();
      try {
         pDialog.hGetPageCourante().hGetZone("mainZone").writeValue(fWriterBuf, pDialog, pDialog.hGetAgent(), null);
         addInfo2NsBuffer(pDialog);
         addInfo2XslExcludePrefixBuffer(pDialog);
         if (fXhtmlInc) {
            addInfo2XhtmlBuffers(pDialog);
         } else if (fHtmlInc) {
            addInfo2HtmlBuffers(pDialog);
         }
         // Everything below passes through the DynamicInclWriter, so the header is scanned for
         // inclusions just like the body.
         pWriter.write("<?xml version=\"1.0\" encoding=\"");
         pWriter.write(pEncoding);
         pWriter.write("\"?>\n");
         pWriter.write("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" ");
         for (Iterator it = ns.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String nsPrefix = entry.getKey().toString();
            // #default maps to an unprefixed declaration: entries #default=u and h=v give
            // xmlns="u" xmlns:h="v".
            if (nsPrefix.equals("#default")) {
               nsPrefix = "";
            }
            if (nsPrefix.length() > 0) {
               pWriter.write("xmlns:");
               pWriter.write(nsPrefix);
            } else {
               pWriter.write("xmlns");
            }
            pWriter.write("=\"");
            pWriter.write(entry.getValue().toString());
            pWriter.write("\" ");
         }
         // Prefixes are separated by spaces with a trailing one, so {h} gives
         // exclude-result-prefixes="h "; the attribute is left out when the set is empty.
         if (xslExcludePrefix.isEmpty()==false) {
            pWriter.write("exclude-result-prefixes=\"");
            for (Iterator it = xslExcludePrefix.iterator(); it.hasNext();) {
               pWriter.write((String) it.next());
               pWriter.write(' ');
            }
            pWriter.write("\" ");
         }
         pWriter.write(">\n");
         fWriterBuf.hWriteIn(pWriter);
         pWriter.write("</xsl:stylesheet>");
      } finally {
         fWriterBuf.hClose();
      }
   }

   /**
    * Ajoute au buffer des xslExcludePrefix les préfixes déclarés dans les infos de la page courante
    */
   public void addInfo2XslExcludePrefixBuffer(final HDialogPages pDialog) throws Exception {
      // Expects the buffer created by prepareXslExcludePrefixBuffer, which xWritePage calls first.
      Collection xslExcludePrefix = (Collection) ((HContextGenerator) pDialog.hGetContext()).getBuffer(BUFFER_XSL_EXCLUDE_PREFIX);
      for (Iterator it = pDialog.hGetPageCourante().hGetInfoEntries(); it.hasNext();) {
         Map.Entry entry = (Map.Entry) it.next();
         String keyInfo = (String) entry.getKey();
         // Only keys strictly longer than the prefix, with a colon right after it, qualify:
         // xslExcludePrefix:a matches, but xslExcludePrefix and xslExcludePrefixes do not. The
         // value added is the evaluated info data, not the key suffix.
         if (keyInfo.length() > BUFFER_XSL_EXCLUDE_PREFIX.length() && keyInfo.charAt(BUFFER_XSL_EXCLUDE_PREFIX.length()) == ':'
               && keyInfo.startsWith(BUFFER_XSL_EXCLUDE_PREFIX)) {
            IHDonnee data = (IHDonnee) entry.getValue();
            xslExcludePrefix.add(data.hGetValue(pDialog, pDialog.hGetAgent(), null));
         }
      }
   }

   /**
    * Prépare (crée ou vide) le buffer des xslExcludePrefix du contexte
    */
   public Collection prepareXslExcludePrefixBuffer(final HDialogPages pDialog) {
      HContextGenerator context = (HContextGenerator) pDialog.hGetContext();
      Collection xslExcludePrefix = (Collection) context.getBuffer(BUFFER_XSL_EXCLUDE_PREFIX);
      if (xslExcludePrefix == null) {
         // A set, so a prefix declared twice is written once, in no fixed order.
         xslExcludePrefix = new HashSet(); // contiendra les préfix exclus de l'algo
         context.putBuffer(BUFFER_XSL_EXCLUDE_PREFIX, xslExcludePrefix);
      } else {
         // A reused buffer is emptied so prefixes from an earlier page do not carry over into this
         // one.
         xslExcludePrefix.clear();
      }
      return xslExcludePrefix;
   }

   public boolean resolveIncl(final String pIncl, final Writer pWriter, final IHDialog pIDialog) throws Exception {
      if (pIncl.startsWith("inc=")) {
         if (fXhtmlInc) {
            return resolveXhtmlInc(pIncl, pWriter, pIDialog);
         } else if (fHtmlInc) {
            return resolveHtmlInc(pIncl, pWriter, pIDialog);
         }
      }
      // Outside html or xhtml mode, or for text not starting with inc=, the inclusion is left to
      // other resolvers.
      return false;
   }

}
