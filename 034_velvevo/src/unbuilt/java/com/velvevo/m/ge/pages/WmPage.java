/*
 * Renders a WebMacro template into the result file of each exported dialog page. `init` hands back
 * a SAX handler that fills this page's template settings and extra context properties from the
 * nested `template` and `property` elements, so parsing must finish before `producePage` runs.
 * `producePage` builds a fresh context per dialog, loads the template once and keeps it for later
 * calls, then streams the merged output to the page's destination in the result encoding.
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
   * Both encodings keep this default unless the element supplies a non-empty attribute.
   */
  String fTemplateEncoding = "ISO-8859-1";

  String fResultEncoding = "ISO-8859-1";

  String fExtensionFile = null;

  Broker fBroker = null;

  Template fTemplate = null;

  /**
   * Flat list alternating key and value, so each pair sits at indexes i and i+1.
   */
  List fProperties = null;

  /**
   * Writes straight into the owning page's fields rather than keeping its own state.
   */
  protected static class ParamsContentHandler extends DefaultHandler {
    private final WmPage fWmPage;

    protected ParamsContentHandler(WmPage pWmPage) {
      fWmPage = pWmPage;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      if (pLocalName.equals("template")) {
        fWmPage.fTemplateUri = pAttributes.getValue("templateUri");
        String vVal = pAttributes.getValue("templateEncoding");
        if ((vVal != null) && (vVal.length() > 0)) fWmPage.fTemplateEncoding = vVal;
        vVal = pAttributes.getValue("resultEncoding");
        if ((vVal != null) && (vVal.length() > 0)) fWmPage.fResultEncoding = vVal;
        fWmPage.fExtensionFile = pAttributes.getValue("resultExtension");
        // A missing leading dot is added, so "html" becomes ".html"; null and empty values are
        // left unchanged.
        if ((fWmPage.fExtensionFile != null) && (fWmPage.fExtensionFile.length() > 0) && (fWmPage.fExtensionFile.charAt(0) != '.')) fWmPage.fExtensionFile = "." + fWmPage.fExtensionFile;
      } else if (pLocalName.equals("property")) {
        if (fWmPage.fProperties == null) fWmPage.fProperties = new ArrayList();
        // Key and value are both added even when null, which keeps the pairs aligned for the
        // step-by-two loop in `producePage`.
        fWmPage.fProperties.add(pAttributes.getValue("key"));
        fWmPage.fProperties.add(pAttributes.getValue("value"));
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributs) throws Exception {
    super.init(pUrn, pGenerator, pAttributs);
    // The returned handler receives the child elements that configure this page.
    return new ParamsContentHandler(this);
  }

  @Override
  public void producePage(IWADialogExport pDialogPage) throws Exception {
    fGenerator.wSetCurrentDialog(pDialogPage);
    // The broker is fetched on the first call only and shared by every later page.
    if (fBroker == null) fBroker = Broker.getBroker();
    IDynamicFile vPageToBuild = (IDynamicFile) pDialogPage.hGetPageResultat();
    Context vContext = new Context(fBroker);
    // Templates see the dialog as `vDialog`, its agent as `vAgent` and the helper functions as
    // `vGeneratorUtils`; configured properties are added after these, so a property with the same
    // key replaces them.
    vContext.put("vDialog", pDialogPage);
    vContext.put("vAgent", pDialogPage.hGetAgent());
    vContext.put("vGeneratorUtils", fGenerator.wGetScriptableFunctions());
    if (fProperties != null) for (int i = 0; i < fProperties.size(); i += 2)
      vContext.put(fProperties.get(i), fProperties.get(i + 1));
    // Only the first call resolves and compiles the template; later calls reuse it and just
    // re-register its source as the current pub file.
    if (fTemplate == null) {
      fTemplateSource = fGenerator.getPubRoot().hFindSource(fTemplateUri);
      fGenerator.wSetCurrentPubFile(fTemplateSource);
      String vFilePath = fTemplateSource.hGetUrlFileFormat();
      // A source with no file path is read through a reader in the template encoding; otherwise
      // the file must exist on disk.
      if (vFilePath == null) {
        Reader vReader = fTemplateSource.hGetReader(fTemplateEncoding);
        if (vReader == null) throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu.");
        fTemplate = new StreamTemplate(fBroker, vReader);
        fTemplate.setName(fTemplateSource.hGetUri());
      } else {
        File vFile = new File(vFilePath);
        if (!vFile.isFile()) throw HLogMgr.hNewException("Le modele '" + hGetUrn() + " - " + fTemplateSource + "' est inconnu. Le fichier '" + vFile.getAbsolutePath() + "' est introuvable.");
        fTemplate = new FileTemplate(fBroker, vFile, fTemplateEncoding);
        fTemplate.setName(fTemplateSource.hGetUri());
      }
    } else fGenerator.wSetCurrentPubFile(fTemplateSource);
    OutputStream vOutput = vPageToBuild.getDestFile().hGetOutputStream();
    if (vOutput != null) {
      FastWriter vWriter = fBroker.getFastWriter(vOutput, fResultEncoding);
      fGenerator.wSetCurrentDestUri(vPageToBuild.getDestUri());
      try {
        fTemplate.write(vWriter, vContext);
      } catch (PropertyException e) {
        // An underlying exception is logged with the WebMacro message and rethrown unwrapped, so
        // callers see the real failure.
        if (e.getCause() != null && e.getCause() instanceof Exception) {
          HLogMgr.hAddMessage(e.getCause(), e.getMessage());
          throw (Exception) e.getCause();
        }
        throw e;
      } finally {
        // Closing in `finally` releases the destination stream even when rendering fails.
        vWriter.close();
      }
    } else throw HLogMgr.hNewException("L\'écriture du fichier '" + vPageToBuild.getDestUri() + "' est impossible.");

  }

  @Override
  public String hGetExtension(IWADialogExport pDialog) {
    // Null when the `resultExtension` attribute was absent.
    return fExtensionFile;
  }

}
