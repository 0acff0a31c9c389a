package com.velvevo.m.ge.pages;

import com.velvevo.m.ge.agent.IWADialogExport;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.ZipOutputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Modèle de page dont le fichier résultat est une archive zip : la zone "mainZone" de la page
 * courante décrit l'archive en xml, que le content handler de la sous-classe lit en écrivant les
 * entrées de l'archive.
 */
public abstract class ZipPage extends BasePage {

  @Override
  public void producePage(IWADialogExport pDialogPage) throws Exception {
    // Seuls les dialogues de pages produisent une archive.
    if (!(pDialogPage instanceof HDialogPages)) return;
    HDialogPages vDialogPage = (HDialogPages) pDialogPage;
    IDynamicFile vPageToBuild = vDialogPage.hGetPageRes();
    // The generator's current destination and dialog are set before the zone is written, because
    // the description is computed for them. An archive has no pub file.
    fGenerator.wSetCurrentPubFile(null);
    fGenerator.wSetCurrentDestUri(vPageToBuild.getDestUri());
    fGenerator.wSetCurrentDialog(vDialogPage);
    OutputStream vStream = vPageToBuild.getDestFile().hGetOutputStream();
    // No output stream means nothing to write, and the method returns before a pooled reader is
    // borrowed.
    if (vStream == null) return;
    StringWriter vDescription = new StringWriter();
    XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
    // Try-with-resources closes the zip stream, which finishes the archive. Every entry must
    // therefore be written by the handler before parse returns.
    try (ZipOutputStream vZip = new ZipOutputStream(vStream)) {
      vDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(vDescription, vDialogPage, vDialogPage.hGetAgent(), null);
      vReader.setContentHandler(xGetContentHandler(vDialogPage, vZip));
      vReader.parse(new InputSource(new StringReader(vDescription.toString())));
    } finally {
      // The reader goes back to the pool and the generator buffers are cleared even when rendering
      // or parsing fails.
      HPoolXmlReader.hGet().hFreeXmlReader(vReader);
      ((HContextGenerator) vDialogPage.hGetContext()).clearAllBuffers();
    }
  }

  /** Le content handler qui lit la description de l'archive et en écrit les entrées dans pOutput. */
  protected abstract ContentHandler xGetContentHandler(HDialogPages pDialog, ZipOutputStream pOutput) throws Exception;
}
