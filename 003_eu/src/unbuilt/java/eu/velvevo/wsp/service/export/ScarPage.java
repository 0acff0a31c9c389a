package eu.velvevo.wsp.service.export;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.agent.pages.HDialogPages;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.pages.BasePage;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.chars.WriterClob;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.webdav.HttpRespGet;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Recoit une demande de partage sous la forme d'un xml (dans le source du page)
 * 
 * 
 */
public class ScarPage extends BasePage {
  
  /**
   * Code du service export
   */
  public static String sSvcExportCode = SvcExport.SVC_CODE;

  /**
   * L'extension du fichier
   */
  protected String fExtFileName;
  
  /**
   * Code du service serviceExport
   */
  protected String fSvcExportCode = sSvcExportCode;

  /**
   * Handler du XSCAR
   */
  protected class XScarContentHandler extends DefaultHandler {
    /**
     * Referece au dialog du page
     */
    protected HDialogPages fFromDialog;
  
    /**
     * L'export en cours
     */
    protected SvcExportDialog fExportDialog;
  
    /**
     * Listes des sources à exporter
     */
    protected List<String> fSrcs;
    
    public XScarContentHandler(HDialogPages pDialogPage) {
      fFromDialog = pDialogPage;
    }
  
    public SvcExportDialog getExportDialog() {
      return fExportDialog;
    }
  
    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      try {
        // The "scar" element must come before any "src" element, since fSrcs is created here.
        if (pLocalName == "scar") {
          fExportDialog = (SvcExportDialog) fFromDialog.getUniverse().getService(fSvcExportCode).newDialog(fFromDialog);
          fExportDialog.setCdAction("Export");
          IHWorkspace vWsp = (IHWorkspace) fFromDialog.getAgent().getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
          fExportDialog.setParam(vWsp.hGetCodeWorkspace());
          fExportDialog.setParamScope(pAttributes.getValue("scope"));
          fExportDialog.setParamMode(pAttributes.getValue("mode"));
          fExportDialog.setParamLink(pAttributes.getValue("link"));
          fExportDialog.setParamFormat(pAttributes.getValue("format"));
          // Both flags default to on; only a value that Options.isFalse accepts turns them off.
          fExportDialog.setParamIncludeWspMeta(!Options.isFalse(pAttributes.getValue("includeWspMeta")));
          fExportDialog.setParamIncludeWspOrigin(!Options.isFalse(pAttributes.getValue("includeWspOrigin")));
          fSrcs = new ArrayList<>();
          // The same list is handed to the dialog, so later "src" elements fill the dialog's ref
          // uris directly.
          fExportDialog.setParamRefUris(fSrcs);
        } else if (pLocalName == "src") {
          fSrcs.add(pAttributes.getValue("path"));
        }
      } catch (Exception e) {
        // The error is wrapped as a SAXException carrying the original message, which aborts the
        // parse.
        throw (SAXException) LogMgr.addMessage(new SAXException(e), LogMgr.getMessage(e));
      }
    }
  }

  public void producePage(IAgtDialogPage pDialogPage) throws Exception {
    // Only HDialogPages carries the zone that holds the request; other dialogs produce no page.
    if (!(pDialogPage instanceof HDialogPages)) return;
    IPage vPageToBuild = pDialogPage.getPage();
    HDialogPages vDialogPage = (HDialogPages) pDialogPage;
    // Lire le zwi du fichier pour le parser avec un handler sax construisant le serviceExport/exportDialog
    WriterClob vBuf = new WriterClob();
    XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReader(true);
    try {
      // The mainZone content is rendered into the buffer, which is then parsed as the XML request.
      vDialogPage.hGetPageCourante().hGetZone("mainZone").writeValue(vBuf, pDialogPage, pDialogPage.getAgent(), pDialogPage.getParam());
  
      XScarContentHandler vHandler = new XScarContentHandler(vDialogPage);
      vXmlReader.setContentHandler(vHandler);
      vXmlReader.parse(new InputSource(vBuf.getReader(false)));
      
      // This is null if the document had no "scar" element.
      SvcExportDialog vExport = vHandler.getExportDialog();
      vExport.findSrcs(); // Note TODO : findSrs est normalement exécuté lors d'initParam du dialog... ça plante si ça n'est pas exécuté
      vExport.xExport();
      HttpRespGet vResult = (HttpRespGet) vExport.getDialogResult(null, null);
      try (OutputStream vOut = vPageToBuild.getDestFile().newOutputStream(true)) {
        vResult.getByteStream().writeIn(vOut);
      }
    } finally {
      // The pooled reader is returned and the buffer closed even when parsing or export fails.
      PoolXmlReader.singleton().freeXmlReader(vXmlReader);
      vBuf.closeStream();
    }
  }

  /**
   * Trouve l'extension du fichier
   * @param pDialog dialog
   * @return extension du fichier à traiter
   */
  public String getExtFileName(IAgtDialogPage pDialog) {
    // The dialog argument is ignored; the value set in init is returned.
    return fExtFileName;
  }

  /**
   * Initialise l'extension du fichier
   */
  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) throws Exception {
    super.init(pUrn, pGenerator, pAttributes);
    // This is null when the resultExtension attribute is absent.
    fExtFileName = pAttributes.getValue("resultExtension");
    return null;
  }
}
