/*
 * Builds a zipped document from an element description. xGetContentHandler creates an
 * XOdContentHandler tied to the dialog and zip output stream, and keeps it in fOdContentHandler.
 * Its startElement turns each "od", "folder", "file" and "includeOd" element into a call on one
 * OdFile. The end of "od" exports that OdFile into the zip stream. producePage delegates to
 * ZipPage and then closes the handler's OdFile, even when generation fails.
 */
package com.velvevo.m.ge.pages;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.odstorage.OdFile;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.co.source.externes.HSourceOneShot;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipOutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OdPage extends ZipPage {
  /**
   * Holds the most recently created handler so producePage can close its OdFile once generation is
   * over.
   */
  protected XOdContentHandler fOdContentHandler;

  protected static class XOdContentHandler extends DefaultHandler {
    protected OdFile fOdFile;
    protected ZipOutputStream fOutput;
    protected HDialogPages fDialog;
    private final OdPage page;

    public XOdContentHandler(OdPage pPage, HDialogPages pDialog, ZipOutputStream pOutput) {
      page = pPage;
      fOdFile = new OdFile();
      fOutput = pOutput;
      fDialog = pDialog;
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
      // The export runs only when "od" closes, so every folder, file and included document added
      // inside it is written in one pass.
      if (localName == "od") {
        try {
          fOdFile.export(fOutput);
        } catch (Exception e) {
          throw (SAXException) HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e));
        }
      }
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
      try {
        // An "od" element either starts from an existing document resolved from "fromSrc" through
        // the generator, or, without that attribute, starts an empty file of the given mime type.
        if (localName == "od") {
          String srcUri = attributes.getValue("fromSrc");
          if (srcUri != null) {
            IGenerator.IXxxUri useUri = page.fGenerator.resolveXxxPath(srcUri, fDialog, fDialog.hGetAgent());
            IHSource odSrc = page.fGenerator.getSourceFromXxxUri(useUri, fDialog);
            fOdFile.initFromOdFile(odSrc);
          } else {
            String mime = attributes.getValue("mime");
            fOdFile.initEmptyFile(mime);
          }
        } else if (localName == "folder") {
          String pathInZip = attributes.getValue("pathInZip");
          String mime = attributes.getValue("mime");
          fOdFile.addEmptyFolder(pathInZip, mime);
        } else if (localName == "file") {
          String srcUri = attributes.getValue("src");
          String pathInZip = attributes.getValue("pathInZip");
          String mime = attributes.getValue("mime");
          if (srcUri != null) {
            IGenerator.IXxxUri useUri = page.fGenerator.resolveXxxPath(srcUri, fDialog, fDialog.hGetAgent());
            IHSource fileSrc = page.fGenerator.getSourceFromXxxUri(useUri, fDialog);
            fOdFile.addFileOrFolder(pathInZip, fileSrc, mime);
          } else {
            // Without "src", the entry's content is computed by an agent. The "dialog" attribute
            // selects another dialog through hGoTo, and the current dialog is used when the
            // attribute is absent or no dialog is found.
            String agentUrn = attributes.getValue("agent");
            String dialogId = attributes.getValue("dialog");
            IHDialog dialog = (dialogId != null) ? fDialog.hGoTo(dialogId) : fDialog;
            if (dialog == null) dialog = fDialog;
            IWAgent agent = (agentUrn != null) ? fDialog.hGetAgent().hGetAgentParRef(agentUrn) : ((IWADialog) dialog).hGetAgent();
            // Walks up the parent agents until one implements IWAgentComputor. If none does, agent
            // ends up null and no entry is added for this element.
            while (agent != null && !(agent instanceof IWAgentComputor)) {
              agent = agent.hGetAgentPere();
            }
            if (agent != null) {
              String encoding = attributes.getValue("encoding");
              // A missing or empty "encoding" attribute falls back to UTF-8 for the computed
              // content.
              if (encoding == null || encoding.length() == 0) encoding = "UTF-8";
              HBufferStream buff = new HBufferStream();
              Writer res = new OutputStreamWriter(buff, encoding);
              DynamicInclWriter dynamicInclWriter = new DynamicInclWriter(res, dialog);
              page.fGenerator.wAddInclResolver(dynamicInclWriter);
              // The include-resolving wrapper replaces the plain writer only when the generator
              // registered at least one resolver on it; otherwise output goes straight into the
              // buffer.
              if (dynamicInclWriter.countResolvers() > 0) {
                res = dynamicInclWriter;
              }
              ((IWAgentComputor) agent).computeAsData(dialog, attributes.getValue("arguments")).writeValue(res);
              // Closing flushes the OutputStreamWriter into buff before its bytes are read back as
              // a one-shot source for the zip entry.
              res.close();
              fOdFile.addFile(pathInZip, new HSourceOneShot(buff.hGetInputStream(true)));
            }
          }
        } else if (localName == "includeOd") {
          String srcUri = attributes.getValue("src");
          String pathInZip = attributes.getValue("pathInZip");
          IGenerator.IXxxUri useUri = page.fGenerator.resolveXxxPath(srcUri, fDialog, fDialog.hGetAgent());
          IHSource odSrc = page.fGenerator.getSourceFromXxxUri(useUri, fDialog);
          fOdFile.includeOd(pathInZip, odSrc, attributes.getValue("removeSettings").equals("true"));
        }
      } catch (Exception e) {
        // Any failure is wrapped in a SAXException with its message recorded, which stops the
        // parse.
        throw (SAXException) HLogMgr.hAddMessage(new SAXException(e), HLogMgr.hGetMessage(e));
      }
    }

    public void close() throws Exception {
      fOdFile.close();
    }

  }

  @Override
  public void producePage(IWADialogExport pGenDyn) throws Exception {
    try {
      super.producePage(pGenDyn);
    } finally {
      // Runs in finally so the OdFile is closed whether or not the zip generation succeeded.
      if (fOdContentHandler != null) fOdContentHandler.close();
    }
  }

  @Override
  protected ContentHandler xGetContentHandler(HDialogPages pDialog, ZipOutputStream pOutput) {
    // Assigning the field here is what lets producePage close this handler afterwards.
    return fOdContentHandler = new XOdContentHandler(this, pDialog, pOutput);
  }
}
