/*
 * Renders XML views of one support instance of a prescription, chosen by the dialog's tab value. A
 * null tab or "show" writes a support element holding the prescription reference and a gen element
 * describing the current generator's status and publication. "edit" lists the generator modules
 * offered for the prescription, with the current one in cdGen, and "treeOptions" writes the root
 * parameter page and its sub-pages. Any other tab value writes nothing, leaving the body empty,
 * and the writer is closed in a finally block in every case.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.bdp.service.tabsupport.HSDialogTabSupport;
import com.velvevo.m.bdp.univers.support.HInstanceDefDataInItem;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HTabSupport extends HServletBase {

  /**
   * This formatter is shared across requests, so formatting below is synchronized on it, since
   * SimpleDateFormat keeps mutable state.
   */
  protected SimpleDateFormat fFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
  
  /**
   * Turns a sub-pages XML string into output: each element named page becomes one empty parampage
   * element written to fWriter. Only startElement is handled, so nesting in the input is not
   * reproduced, and every page at any depth is emitted as a sibling.
   */
  protected static class XListPagesSaxHandler extends DefaultHandler {
    HDialogParamPage fParentDialogPage = null;
    IHXmlWriter fWriter=null;
    public XListPagesSaxHandler(HDialogParamPage pParentDialogPage, IHXmlWriter pWriter) { fParentDialogPage = pParentDialogPage; fWriter = pWriter;}
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes)  throws SAXException {
      // Only the local name is compared, so elements other than page, including any wrapper
      // element, are passed over.
      if(pLocalName.equals("page")) {
        // A failure on one page is logged and swallowed by the catch below, so parsing continues
        // with the next page element.
        try {
          String vRef = pAttributes.getValue("ref");
          // The ref is resolved relative to the parent dialog page, and a ref that resolves to
          // nothing is skipped silently.
          HDialogParamPage vPage = (HDialogParamPage)fParentDialogPage.hGoTo(vRef);
          if (vPage != null) {
            fWriter.hWriteStartTag("parampage");
            fWriter.hWriteAttribut("uriagt", vPage.hGetUrlInInstance());
            fWriter.hWriteAttribut("title", vPage.hGetAgent().hGetIntitule(vPage));
            String vChilds = vPage.hGetSubPages();
            // Only a flag is written for children, not the children themselves: childs="true"
            // appears when this page's own sub-pages string is non-empty.
            if(vChilds!=null && vChilds.length()>0) fWriter.hWriteAttribut("childs", "true");
            fWriter.hWriteEndEmptyTag();
          }
        } catch(Exception e) { HLogMgr.hPublishException(e); }
      }
    }
  }
  
  
  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
    HSDialogTabSupport vDialog = (HSDialogTabSupport)pDialog;
    // The tab comes from the dialog, not from a request parameter as in HTabPresc_Gener.
    String vTab = vDialog.hGetTab();
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    Writer vW = hGetWriterUTF8(pResp);
    HXmlWriterIO vWriter = new HXmlWriterIO(vW);
    try {
      if (vTab==null || "show".equals(vTab)) {
        HSDialogTabPresc.HInfoGen vInfoGen = vDialog.hGetInfoGen();
        HInstanceDefDataInItem vSupport = vDialog.hGetSupportInstance();
        vWriter.hWriteStartTag("support");
        vWriter.hWriteAttribut("xmlns", "scenari");
        // uriSubInst is written only when it is present.
        if (vSupport.hGetUriSubInst() != null)
          vWriter.hWriteAttribut("uriSubInst", vSupport.hGetUriSubInst());
        vWriter.hWriteEndOpenTag();
  
        vWriter.hWriteStartTag("presc");
        vWriter.hWriteAttribut("sp", vSupport.hGetSpPresc());
        vWriter.hWriteAttribut("cd", vSupport.hGetCdPresc());
        vWriter.hWriteAttribut("cdGen", vSupport.hGetCdGen());
        vWriter.hWriteEndEmptyTag();
  
        vWriter.hWriteStartTag("gen");
        // With no generator module the gen element is still written, but empty, and the other
        // fields of vInfoGen are not read.
        if (vInfoGen.fModuleGen != null) {
          vWriter.hWriteAttribut("code", vInfoGen.fModuleGen.hGetCodeModule());
          vWriter.hWriteAttribut("title", vInfoGen.fModuleGen.hGetIntitule());
          // The status mapping matches HTabPresc_Gener. Codes 0 to 4 give null, working, ok,
          // warning and failed, 5 gives failed with reason destinationLocked, and any other value
          // is written as its number, e.g. status="9".
          switch (vInfoGen.fDestinationStatus) {
          case 0:
            vWriter.hWriteAttribut("status", "null");
            break;
          case 1:
            vWriter.hWriteAttribut("status", "working");
            break;
          case 2:
            vWriter.hWriteAttribut("status", "ok");
            break;
          case 3:
            vWriter.hWriteAttribut("status", "warning");
            break;
          case 4:
            vWriter.hWriteAttribut("status", "failed");
            break;
          case 5:
            vWriter.hWriteAttribut("status", "failed");
            vWriter.hWriteAttribut("reason", "destinationLocked");
            break;
          default:
            vWriter.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(vInfoGen.fDestinationStatus));
            break;
          }
          if (vInfoGen.fLastGen != null) {
            String vLastGen;
            synchronized (fFormatDate) { vLastGen = fFormatDate.format(vInfoGen.fLastGen); }
            vWriter.hWriteAttribut("lastGen", vLastGen);
          }
          if (vInfoGen.fUriPublication != null) {
            vWriter.hWriteAttribut("uriPub", hGetUrlPublication(vDialog, vInfoGen.fUriPublication));
            // localPathPub is added only when a destination root is known and the request's server
            // name is exactly 127.0.0.1.
            if (vInfoGen.fDestRoot != null && pReq.getServerName().equals("127.0.0.1")) {
              IGenerator vGen = vInfoGen.fModuleGen.hGetGenerator(vDialog.hGetUnivers());
              IHSource vSrc = null;
              // A non-empty generator home path selects a source beneath the destination root;
              // otherwise the root itself is used.
              String vPathHome = vGen.getDestHomeFilePath(null);
              if (vPathHome != null && vPathHome.length() > 0) {
                vSrc = vInfoGen.fDestRoot.hFindSource(vPathHome);
              } else {
                vSrc = vInfoGen.fDestRoot;
              }
              String vLocalPath = vSrc.hGetUrlFileFormat();
              if (vLocalPath != null) {
                vWriter.hWriteAttribut("localPathPub", vLocalPath);
              }
            }
          }
          if (vInfoGen.fUriFileTrace != null)
            vWriter.hWriteAttribut("uriTraces", hGetUrlPublication(vDialog, vInfoGen.fUriFileTrace));
          if (vInfoGen.fMimeDownload != null)
            vWriter.hWriteAttribut("mimeDownload", vInfoGen.fMimeDownload);
        }
        // The gen tag is ended as empty whether or not attributes were written, and support is
        // then closed around presc and gen.
        vWriter.hWriteEndEmptyTag();
        vWriter.hWriteCloseTag("support");
      } 
      else if("edit".equals(vTab)) {
        HInstanceDefDataInItem vSupport = vDialog.hGetSupportInstance();
        vWriter.hWriteStartTag("presc");
        vWriter.hWriteAttribut("xmlns", "scenari");
        String vCurrentCdGen = vSupport.hGetCdGen();
        vWriter.hWriteAttribut("sp", vSupport.hGetSpPresc());
        vWriter.hWriteAttribut("cd", vSupport.hGetCdPresc());
        vWriter.hWriteAttribut("cdGen", vCurrentCdGen);
        vWriter.hWriteEndOpenTag();
        // The current generator code sits on presc, while listSupport holds every candidate module
        // in list order, each as a support element with code and title. The selected module is the
        // one whose code equals cdGen.
        vWriter.hWriteOpenTag("listSupport");
        List vModulesGen = vSupport.hListModuleGenPresc();
        IHModuleGenPresc vModGen;
        // An empty module list gives an empty listSupport element.
        for (int i = 0; i < vModulesGen.size(); i++) {
          vModGen = (IHModuleGenPresc)vModulesGen.get(i);
          vWriter.hWriteStartTag("support");
          vWriter.hWriteAttribut("code", vModGen.hGetCodeModule());
          vWriter.hWriteAttribut("title", vModGen.hGetIntitule());
          vWriter.hWriteEndEmptyTag();
        }
        vWriter.hWriteCloseTag("listSupport");
        vWriter.hWriteCloseTag("presc");
      }
      else if("treeOptions".equals(vTab)) {
        HAgentParamPage vPage = vDialog.hGetParamPageRoot();
        HDialogParamPage vDialogPage = vPage!=null ? (HDialogParamPage)vPage.hNewDialog(vDialog) : null;
        vWriter.hWriteStartTag("parampage");
        vWriter.hWriteAttribut("xmlns", "scenari");
        String vChildsXml = null;
        // vDialogPage is non-null here, since it is built from the same vPage.
        if(vPage!=null) {
          vWriter.hWriteAttribut("idinst", vPage.hGetInstance().hGetID());
          vWriter.hWriteAttribut("uriagt", vDialogPage.hGetUrlInInstance());
          vWriter.hWriteAttribut("title", vPage.hGetIntitule(vDialogPage));
          vChildsXml = vDialogPage.hGetSubPages();          
        }
        // With no sub-pages the parampage is closed empty. Otherwise the handler writes flat
        // parampage children before the close tag.
        if(vChildsXml!=null && vChildsXml.length()>0) {
          vWriter.hWriteEndOpenTag();
          XMLReader vReader = new SAXParser();
          vReader.setContentHandler(new XListPagesSaxHandler(vDialogPage, vWriter));
          vReader.parse(new InputSource(new StringReader(vChildsXml)));
          vWriter.hWriteCloseTag("parampage");
        }
        else vWriter.hWriteEndEmptyTag();
      }
    } finally {
      vWriter.hClose();
    }
  }

}
