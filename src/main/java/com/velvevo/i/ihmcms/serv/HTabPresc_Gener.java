/*
 * Serves two XML views of a prescription dialog, chosen by the tab request parameter. With
 * tab=treeOptions it writes the root parameter page as a parampage element and expands its
 * sub-pages XML through HTabSupport.XListPagesSaxHandler into flat parampage children. Any other
 * value, or none, writes a listGen element with one gen element per generator info, giving its
 * status, last generation time, publication, local path, trace and download details where present.
 * The writer is closed in a finally block, and exceptions propagate.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HTabPresc_Gener extends HServletBase {

  /**
   * This formatter is shared by every request this servlet instance serves. SimpleDateFormat keeps
   * mutable state, so its use below is synchronized on it.
   */
  protected SimpleDateFormat fFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
    HSDialogTabPresc vDialog = (HSDialogTabPresc)pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    String vTab = pReq.getParameter("tab");
    Writer vW = hGetWriterUTF8(pResp);
    HXmlWriterIO vWriter = new HXmlWriterIO(vW);
    try {
      if (vTab!=null && vTab.equals("treeOptions")) {
        HAgentParamPage vPage = vDialog.hGetParamPageRoot();
        // vDialogPage is non-null whenever vPage is, and the attribute writes below rely on that.
        HDialogParamPage vDialogPage = vPage != null ? (HDialogParamPage)vPage.hNewDialog(vDialog) : null;
        vWriter.hWriteStartTag("parampage");
        vWriter.hWriteAttribut("xmlns", "scenari");
        String vChildsXml = null;
        if (vPage != null) {
          vWriter.hWriteAttribut("idinst", vPage.hGetInstance().hGetID());
          vWriter.hWriteAttribut("uriagt", vDialogPage.hGetUrlInInstance());
          vWriter.hWriteAttribut("title", vPage.hGetIntitule(vDialogPage));
          vChildsXml = vDialogPage.hGetSubPages();
        }
        // Without sub-pages the element is closed empty. For example, when there is no root page
        // the result is a bare parampage with only xmlns.
        if (vChildsXml != null && vChildsXml.length() > 0) {
          vWriter.hWriteEndOpenTag();
          XMLReader vReader = new SAXParser();
          vReader.setContentHandler(new HTabSupport.XListPagesSaxHandler(vDialogPage, vWriter));
          // The handler writes straight into vWriter while parsing, so its children land between
          // the open tag above and the close tag below.
          vReader.parse(new InputSource(new StringReader(vChildsXml)));
          vWriter.hWriteCloseTag("parampage");
        } else {
          vWriter.hWriteEndEmptyTag();
        }
      } 
      else {
        vWriter.hWriteStartTag("listGen");
        vWriter.hWriteAttribut("xmlns", "scenari");
        vWriter.hWriteEndOpenTag();
        List vGens = vDialog.hGetListInfoGen();
        HSDialogTabPresc.HInfoGen vInfoGen;
        // An unknown item leaves the list null (the dialog skips its actions): the list is empty.
        for (int i = 0; vGens != null && i < vGens.size(); i++) {
          vInfoGen = (HSDialogTabPresc.HInfoGen)vGens.get(i);
          vWriter.hWriteStartTag("gen");
          vWriter.hWriteAttribut("code", vInfoGen.fModuleGen.hGetCodeModule());
          vWriter.hWriteAttribut("title", vInfoGen.fModuleGen.hGetIntitule());
          // Maps the destination status to a label. For example, 5 gives status="failed" plus
          // reason="destinationLocked", while an unlisted value such as 7 is written as
          // status="7". Codes 4 and 5 share the label and differ only by the reason.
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
            // The pattern gives day/month/two-digit year followed by 24-hour time.
            synchronized (fFormatDate) { vLastGen = fFormatDate.format(vInfoGen.fLastGen); }
            vWriter.hWriteAttribut("lastGen", vLastGen);
          }
          if (vInfoGen.fUriPublication != null) {
            vWriter.hWriteAttribut("uriPub", hGetUrlPublication(vDialog, vInfoGen.fUriPublication));
            // The local file path is exposed only when the request's server name is exactly
            // 127.0.0.1. A request through "localhost" or any other host name gets no
            // localPathPub.
            if (vInfoGen.fDestRoot != null && pReq.getServerName().equals("127.0.0.1")) {
              IGenerator vGen = vInfoGen.fModuleGen.hGetGenerator(vDialog.hGetUnivers());
              IHSource vSrc = null;
              // A non-empty home path from the generator selects a source inside the destination
              // root. A null or empty path uses the root itself.
              String vPathHome = vGen.getDestHomeFilePath(null);
              if (vPathHome != null && vPathHome.length() > 0) {
                vSrc = vInfoGen.fDestRoot.hFindSource(vPathHome);
              } else {
                vSrc = vInfoGen.fDestRoot;
              }
              String vLocalPath = vSrc.hGetUrlFileFormat();
              // When the source has no file-format URL, the attribute is left out.
              if (vLocalPath != null) {
                vWriter.hWriteAttribut("localPathPub", vLocalPath);
              }
            }
          }
          if (vInfoGen.fUriFileTrace != null) {
            // Like uriPub, the trace URI is built by hGetUrlPublication with this dialog.
            vWriter.hWriteAttribut("uriTraces", hGetUrlPublication(vDialog, vInfoGen.fUriFileTrace));
          }
          if (vInfoGen.fMimeDownload != null) {
            vWriter.hWriteAttribut("mimeDownload", vInfoGen.fMimeDownload);
          }
          vWriter.hWriteEndEmptyTag();
        }
        vWriter.hWriteCloseTag("listGen");
      }

    } finally {
      vWriter.hClose();
    }
  }

}
