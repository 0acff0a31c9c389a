/*
 * Writes the XML reply for a prescription tab dialog. When the "tab" request parameter is
 * "treeOptions", the reply is a tree of parameter pages. Otherwise it is a "support" element
 * holding one "gen" element per generation entry. The static xWriteInfoGen is shared, and
 * HTabSupport calls it for its single entry. The tree branch hands the root page's sub-page XML to
 * the SAX handler nested in HTabSupport, which writes the child elements into the same writer. The
 * writer is closed in a finally block, so the response is ended even when writing throws.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.module.genpresc.IHModuleGenPresc;
import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.bdp.service.viewobject.HSDialogViewObject;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HTabPresc_Gener extends SenderHttpResponseBase {

  /**
   * A single formatter is shared by every call, and SimpleDateFormat keeps internal state, so each
   * use below is synchronized on it. The pattern gives a two-digit day, month and year separated
   * by slashes, then the time in 24-hour form.
   */
  protected static SimpleDateFormat sFormatDate = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

  /**
   * Writes one "gen" element into a parent whose start tag is already closed. The request and
   * dialog arguments are not read. The element keeps a body only when the entry has skins: one
   * empty "skin" child is written per skin, and then "gen" is closed by name. In every other case
   * it ends as an empty tag.
   */
  public static void xWriteInfoGen(IXmlWriter pWriter, HSDialogTabPresc.HInfoGen pInfoGen, HttpServletRequest pReq, IHDialog pDialog) throws Exception {
    pWriter.writeStartTag("gen");
    IHModuleGenPresc vModule = pInfoGen.getModuleGen();
    // Without a generator module, no attribute is written, and the outer else ends "gen" as a bare
    // empty element.
    if (vModule != null) {
      pWriter.writeAttribute("code", vModule.hGetCodeModule());
      pWriter.writeAttribute("title", vModule.getGeneratorTitle());
      if (pInfoGen.getUriSubInst() != null) {
        pWriter.writeAttribute("uriSubInst", pInfoGen.getUriSubInst());
      }
      // Turns the numeric destination status into a word. Values 4 and 5 both give "failed", and 5
      // adds reason "destinationLocked". Any other value, for example 7, is written as its decimal
      // text "7".
      int vStatus = pInfoGen.getDestStatus();
      switch (vStatus) {
        case 0:
          pWriter.writeAttribute("status", "null");
          break;
        case 1:
          pWriter.writeAttribute("status", "working");
          break;
        case 2:
          pWriter.writeAttribute("status", "ok");
          break;
        case 3:
          pWriter.writeAttribute("status", "warning");
          break;
        case 4:
          pWriter.writeAttribute("status", "failed");
          break;
        case 5:
          pWriter.writeAttribute("status", "failed");
          pWriter.writeAttribute("reason", "destinationLocked");
          break;
        default:
          pWriter.writeAttribute("status", HCharSeqUtil.hGetIntToString(vStatus));
      }
      Date vLastGen = pInfoGen.getLastGen();
      if (vLastGen != null) {
        synchronized (sFormatDate) {
          pWriter.writeAttribute("lastGen", sFormatDate.format(vLastGen));
        }
      }
      String vUriHome = pInfoGen.getUriPublication();
      if (vUriHome != null) {
        pWriter.writeAttribute("uriPub", vUriHome);
      }
      ISrcNode vDestRoot = pInfoGen.getDestRoot();
      if (vDestRoot != null) {
        // The local file path is only written when the view-object dialog's static flag allows
        // sending file paths.
        if (HSDialogViewObject.sAllowSendFilePath) {
          String vPathHome = pInfoGen.getDestHomePath();
          ISrcNode vHomeSrc = null;
          // A null or empty home path means the destination root is itself the home. Otherwise the
          // home node is looked up under the root by that path, and the result is passed on as is.
          if (vPathHome != null && vPathHome.length() > 0) {
            vHomeSrc = SrcFeaturePaths.findNodeByPath(vDestRoot, vPathHome, false);
          } else {
            vHomeSrc = vDestRoot;
          }
          String vLocalPath = SrcFeatureAlternateUrl.getFilePath(vHomeSrc);
          if (vLocalPath != null) {
            pWriter.writeAttribute("localPathPub", vLocalPath); // localPathPublication
          }
        }
      }
      String vUriFileTrace = pInfoGen.getUriFileTrace();
      if (vUriFileTrace != null) {
        pWriter.writeAttribute("uriTraces", vUriFileTrace);
      }
      String vMimeDownload = pInfoGen.getMimeDownload();
      if (vMimeDownload != null) {
        pWriter.writeAttribute("mimeDownload", vMimeDownload);
      }
      if (pInfoGen.getDestMode() != null) {
        pWriter.writeAttribute("mode", pInfoGen.getDestMode());
      }
      if (pInfoGen.getDestSkin() != null) {
        pWriter.writeAttribute("skin", pInfoGen.getDestSkin());
      }
      if (pInfoGen.getDestUser() != null) {
        pWriter.writeAttribute("user", pInfoGen.getDestUser());
      }
      if (pInfoGen.getDestLang() != null) {
        pWriter.writeAttribute("lang", pInfoGen.getDestLang());
      }
      Map<String, ? extends ISkin> vSkins = pInfoGen.getMapSkins();
      // All attributes must be written before writeEndOpenTag, because only children can follow
      // it. This is why the skins are handled last.
      if (vSkins != null && vSkins.size() > 0) {
        pWriter.writeEndOpenTag();
        for (ISkin vSkin : vSkins.values()) {
          pWriter.writeStartTag("skin");
          pWriter.writeAttribute("code", vSkin.getCode());
          pWriter.writeAttribute("owner", vSkin.getOwner());
          pWriter.writeAttribute("title", vSkin.getTitle());
          pWriter.writeEndEmptyTag();
        }
        pWriter.writeCloseTag("gen");
      } else {
        pWriter.writeEndEmptyTag();
      }
    } else {
      pWriter.writeEndEmptyTag();
    }
  }

  /**
   * The cast requires an HSDialogTabPresc and fails before any output if the dialog is another
   * type. The content type is set before the writer is obtained.
   */
  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogTabPresc vDialog = (HSDialogTabPresc)pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    String vTab = pReq.getParameter("tab");
    Writer vW = hGetWriterUTF8(pResp);
    IXmlWriter vWriter = new XmlWriterAppendable(vW);
    try {
      if (vTab != null && vTab.equals("treeOptions")) {
        HAgentParamPage vPage = vDialog.hGetParamPageRoot();
        // The dialog page exists only when the root page does. It is used only under the vPage
        // check or once child XML has been found, and child XML can only come from a root page.
        HDialogParamPage vDialogPage = (vPage != null ? (HDialogParamPage)vPage.hNewDialog(vDialog) : null);
        vWriter.writeStartTag("parampage");
        vWriter.writeAttribute("xmlns", "scenari");
        String vChildsXml = null; 
        if (vPage != null) {
          vWriter.writeAttribute("idinst", vPage.hGetInstance().hGetID());
          vWriter.writeAttribute("uriagt", vDialogPage.hGetUrlInInstance());
          vWriter.writeAttribute("title", vPage.hGetIntitule(vDialogPage));
          vChildsXml = vDialogPage.hGetSubPages();
        }
        // When there are sub-pages, "parampage" is left open, the SAX handler writes one child per
        // page while parsing, and the element is closed by name. Without sub-pages it ends as an
        // empty tag.
        if (vChildsXml != null && vChildsXml.length() > 0) {
          vWriter.writeEndOpenTag();
          // The reader is borrowed from a pool and given back in the finally block, even when
          // parsing throws.
          XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
          try {
            vReader.setContentHandler(new HTabSupport.XListPagesSaxHandler(vDialogPage, vWriter));
            vReader.parse(new InputSource(new StringReader(vChildsXml)));
          } finally {
            HPoolXmlReader.hGet().hFreeXmlReader(vReader);
          }
          vWriter.writeCloseTag("parampage");
        }
        else {
          vWriter.writeEndEmptyTag();
        }
      } else {
        // The raw list is read by index, and each element is cast to HInfoGen. A null list still
        // yields a "support" element with an opening and a closing tag.
        List vGens = vDialog.hGetListInfoGen();
        vWriter.writeStartTag("support");
        vWriter.writeAttribute("xmlns", "scenari");
        vWriter.writeEndOpenTag();
        if (vGens != null) {
          for (int i = 0; i < vGens.size(); i++) {
            HSDialogTabPresc.HInfoGen vInfoGen = (HSDialogTabPresc.HInfoGen)vGens.get(i);
            xWriteInfoGen(vWriter, vInfoGen, pReq, vDialog);
          }
        }
        vWriter.writeCloseTag("support");
      }
    } finally {
      vWriter.close();
    }
  }

}
