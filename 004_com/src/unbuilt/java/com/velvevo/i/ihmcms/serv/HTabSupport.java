/*
 * Writes the XML reply for a support tab dialog. The "treeOptions" branch is the same as in
 * HTabPresc_Gener. The other branch writes a "support" element with a "presc" child, holding the
 * support instance's space and code, followed by one "gen" element written by
 * HTabPresc_Gener.xWriteInfoGen. The nested SAX handler turns a sub-page list into "parampage"
 * elements, and both classes use it.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.m.bdp.service.tabpresc.HSDialogTabPresc;
import com.velvevo.m.bdp.service.tabsupport.HSDialogTabSupport;
import com.velvevo.m.bdp.univers.support.HInstanceDefDataInItem;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.param.HAgentParamPage;
import com.velvevo.m.ge.agent.param.HDialogParamPage;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.serializer.simple.IXmlWriter;
import com.velvevo.serializer.simple.XmlWriterAppendable;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.uimoz.SenderHttpResponseBase;

import java.io.StringReader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HTabSupport extends SenderHttpResponseBase {

  /**
   * For each "page" element in a sub-page list, resolves the page from the parent dialog page and
   * appends one empty "parampage" element to the shared writer. The caller must already have
   * closed the parent start tag. Nested pages are not expanded, only flagged with "childs".
   */
  protected static class XListPagesSaxHandler extends DefaultHandler {

    HDialogParamPage fParentDialogPage = null;
    IXmlWriter fWriter = null;

    public XListPagesSaxHandler(HDialogParamPage pParentDialogPage, IXmlWriter pWriter) {
      fParentDialogPage = pParentDialogPage;
      fWriter = pWriter;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
      // Matching is done on the local name, so pages are only found when the reader reports local
      // names. Every other element is ignored.
      if (pLocalName.equals("page")) {
        try {
          String vRef = pAttributes.getValue("ref");
          // The "ref" attribute is resolved relative to the parent dialog page. An unresolved
          // reference gives null and is skipped without output.
          HDialogParamPage vPage = (HDialogParamPage)fParentDialogPage.hGoTo(vRef);
          if (vPage != null) {
            fWriter.writeStartTag("parampage");
            fWriter.writeAttribute("uriagt", vPage.hGetUrlInInstance());
            fWriter.writeAttribute("title", vPage.hGetAgent().hGetIntitule(vPage));
            String vChilds = vPage.hGetSubPages();
            if (vChilds != null && vChilds.length() > 0) {
              fWriter.writeAttribute("childs", "true");
            }
            fWriter.writeEndEmptyTag();
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }

  }
  
  /**
   * Same flow as HTabPresc_Gener.xSendDialogResult, except that the non-tree branch describes a
   * single support instance rather than a list of entries.
   */
  @Override
  public void xSendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    HSDialogTabSupport vDialog = (HSDialogTabSupport)pDialog;
    String vTab = pReq.getParameter("tab");
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    Writer vW = hGetWriterUTF8(pResp);
    IXmlWriter vWriter = new XmlWriterAppendable(vW);
    try {
      if (vTab != null && "treeOptions".equals(vTab)) {
        HAgentParamPage vPage = vDialog.hGetParamPageRoot();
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
        if (vChildsXml != null && vChildsXml.length() > 0) {
          vWriter.writeEndOpenTag();
          XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
          try {
            vReader.setContentHandler(new XListPagesSaxHandler(vDialogPage, vWriter));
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
        HSDialogTabPresc.HInfoGen vInfoGen = vDialog.hGetInfoGen();
        // The support instance is used without a null check, so the dialog must supply one for
        // this branch.
        HInstanceDefDataInItem vSupport = vDialog.hGetSupportInstance();
        vWriter.writeStartTag("support");
        vWriter.writeAttribute("xmlns", "scenari");
        vWriter.writeEndOpenTag();
        vWriter.writeStartTag("presc");
        vWriter.writeAttribute("sp", vSupport.hGetSpPresc());
        vWriter.writeAttribute("cd", vSupport.hGetCdPresc());
        vWriter.writeEndEmptyTag();
        // The "gen" element goes after "presc", inside the still-open "support" element.
        HTabPresc_Gener.xWriteInfoGen(vWriter, vInfoGen, pReq, vDialog);
        vWriter.writeCloseTag("support");
      }
    } finally {
      vWriter.close();
    }
  }


}
