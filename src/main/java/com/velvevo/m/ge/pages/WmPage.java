/*
 * Produces a page by running a WebMacro template. Its location, encodings, result extension and
 * extra context properties come from the page's XML configuration, which ParamsContentHandler
 * parses during init. producePage exposes the dialog, its agent, the generator's scriptable
 * functions and the configured properties to the template. It compiles the template on first use,
 * caches it, and writes the result into the dialog's destination file in the result encoding.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.webmacro.Broker;
import org.webmacro.Context;
import org.webmacro.FastWriter;
import org.webmacro.PropertyException;
import org.webmacro.Template;
import org.webmacro.engine.FileTemplate;
import org.webmacro.engine.StreamTemplate;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WmPage extends BasePage {

   String fTemplateUri = null;
   IHSource fTemplateSource = null;
   /**
    * Both encodings stay ISO-8859-1 unless the configuration gives a non-empty value.
    */
   String fTemplateEncoding = "ISO-8859-1";
   String fResultEncoding = "ISO-8859-1";
   String fExtensionFile = null;
   Broker fBroker = null;
   Template fTemplate = null;
   /**
    * Flat list of key/value pairs, with each key at an even index and its value right after it.
    */
   List fProperties = null;

   @Override
   public ContentHandler init(final String pType, final IGenerator pGenerator, final Attributes pAttributes) throws Exception {
      super.init(pType, pGenerator, pAttributes);
      return new ParamsContentHandler();
   }

   @Override
   public void producePage(final IWADialogExport pDialog) throws Exception {
      fGenerator.wSetCurrentDialog(pDialog);
      // The broker is fetched once and reused for contexts, templates and writers.
      if (fBroker == null) {
         fBroker = Broker.getBroker();
      }
      IDynamicFile file = (IDynamicFile) pDialog.hGetPageResultat();
      Context context = new Context(fBroker);
      context.put("vDialog", pDialog);
      context.put("vAgent", pDialog.hGetAgent());
      context.put("vGeneratorUtils", fGenerator.wGetScriptableFunctions());
      if (fProperties != null) {
         // Steps by two over fProperties: key a with value 1 followed by key b with value 2 gives
         // put(a,1), then put(b,2).
         for (int i = 0; i < fProperties.size(); i = i+2) {
            context.put(fProperties.get(i), fProperties.get(i+1));
         }
      }
      // The template is resolved and compiled only on the first call; later calls reuse it and
      // only re-register its source as the current publication file.
      if (fTemplate == null) {
         fTemplateSource = fGenerator.getPubRoot().hFindSource(fTemplateUri);
         fGenerator.wSetCurrentPubFile(fTemplateSource);
         String urlFormat = fTemplateSource.hGetUrlFileFormat();
         // Without a file-system path the template is read through the source's reader; with one,
         // WebMacro loads it from that file, which must exist.
         if (urlFormat == null) {
            Reader reader = fTemplateSource.hGetReader(fTemplateEncoding);
            if (reader == null)
               throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu.");
            fTemplate = new StreamTemplate(fBroker, reader);
            fTemplate.setName(fTemplateSource.hGetUri());
         } else {
            File templateFile = new File(urlFormat);
            if (!templateFile.isFile())
               throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu. Le fichier '"
                     + templateFile.getAbsolutePath() + "' est introuvable.");
            fTemplate = new FileTemplate(fBroker, templateFile, fTemplateEncoding);
            fTemplate.setName(fTemplateSource.hGetUri());
         }
      } else {
         fGenerator.wSetCurrentPubFile(fTemplateSource);
      }
      OutputStream stream = file.getDestFile().hGetOutputStream();
      // A null stream means the destination cannot be written, and it is reported as an error.
      if (stream != null) {
         FastWriter writer = fBroker.getFastWriter(stream, fResultEncoding);
         fGenerator.wSetCurrentDestUri(file.getDestUri());
         try {
            fTemplate.write(writer, context);
         } catch (PropertyException pe) {
        		 // Errors raised during template evaluation are unwrapped, so the caller sees the
        		 // underlying exception with the WebMacro message attached.
        		 if (pe.getCause() != null && pe.getCause() instanceof Exception) {
	        		 HLogMgr.hAddMessage(pe.getCause(),pe.getMessage());
	        		 throw (Exception)pe.getCause();
	        	 } else {
	        		 throw pe;
	        	}
         } finally {
            // The FastWriter is closed even when writing fails.
            writer.close();
         }
      } else {
         throw HLogMgr.hNewException("L'écriture du fichier '" + file.getDestUri() + "' est impossible.");
      }
   }

   @Override
   public String hGetExtension(final IWADialogExport pDialogPages) {
      return fExtensionFile;
   }

   protected class ParamsContentHandler extends DefaultHandler {

      @Override
      public void startElement(final String pUri, final String pLocalName, final String pName, final Attributes pAttributes)
            throws SAXException {
         if (pLocalName.equals("template")) {
            fTemplateUri = pAttributes.getValue("templateUri");
            String templateEncoding = pAttributes.getValue("templateEncoding");
            if (templateEncoding != null && templateEncoding.length() > 0) {
               fTemplateEncoding = templateEncoding;
            }
            String resultEncoding = pAttributes.getValue("resultEncoding");
            if (resultEncoding != null && resultEncoding.length() > 0) {
               fResultEncoding = resultEncoding;
            }
            fExtensionFile = pAttributes.getValue("resultExtension");
            // The extension is normalised to start with a dot: html becomes .html, while an empty
            // or missing value is kept as is.
            if (fExtensionFile != null && fExtensionFile.length() > 0 && fExtensionFile.charAt(0) != '.') {
               fExtensionFile = "." + fExtensionFile;
            }
         } else if (pLocalName.equals("property")) {
            // Each property element appends its key and then its value, keeping the pair layout
            // that producePage reads.
            if (fProperties == null) {
               fProperties = new ArrayList();
            }
            fProperties.add(pAttributes.getValue("key"));
            fProperties.add(pAttributes.getValue("value"));
         }
      }
   }
}
