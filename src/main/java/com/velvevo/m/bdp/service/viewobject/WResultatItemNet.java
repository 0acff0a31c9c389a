/*
 * Sends an XML servlet response that describes the net of item versions around one item. Each
 * entry of the item's net context becomes an iNet element with its id, status, space, code and
 * title. Entries with a positive status also get item type, modification date and version data
 * taken from the workspace, and each one holds a ptr child for every pointer in its linked list.
 * The whole document is written to a memory buffer first, so the content length can be set and the
 * text traced before anything reaches the client.
 */
package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WResultatItemNet implements IHPageResultatServlet{
  
  /**
   * When this trace is active, the complete XML text is published to the log before it is sent.
   */
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatItemNet.class.getName(),"Trace les résultats d'une recherch d'ItemNet.");
  protected HItemDefVersNet fItemDefNet = null;
  protected IHWorkspace fWsp = null;
  
  public WResultatItemNet(HItemDefVersNet pItemDefNet, IHWorkspace pWsp) {
    fItemDefNet = pItemDefNet;
    fWsp = pWsp;
  }

  public void hExecute(IHDialog pDlg, HttpServletRequest pReq, HttpServletResponse pRes) throws Exception {
    // These headers keep browsers and proxies from reusing a stale list.
    pRes.addHeader("Cache-Control", "no-cache");
    pRes.addHeader("Expires", "0");
    String encoding = pReq.getCharacterEncoding();
    // The request's encoding, or iso-8859-1 when the request has none, is used for the content
    // type, the XML declaration and the writer, so all three agree.
    if (encoding == null) {
      encoding = "iso-8859-1";
    }
    pRes.setContentType("text/xml; charset=" + encoding);
    HXmlWriterIO xml = null;
    HBufferStream buff = null;
    buff = new HBufferStream();
    try {
      OutputStreamWriter out = new OutputStreamWriter(buff, encoding);
      xml = new HXmlWriterIO(out);
      xml.hWriteHeaderXml(encoding);
      xml.hWriteOpenTag("iNetList");
      // With no item definition the response is an empty iNetList element.
      if(fItemDefNet != null){
        List lst = fItemDefNet.fNetContext.hGetListItemDefVersNet();
        for (int i = 0; i < lst.size(); i++) {
          HItemDefVersNet idNet = (HItemDefVersNet)lst.get(i);
          xml.hWriteStartTag("iNet");
          xml.hWriteAttribut("i", Integer.toString(idNet.fId));
          xml.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(idNet.fStatus));
          xml.hWriteAttribut("sp", idNet.hGetSpace());
          xml.hWriteAttribut("cd",idNet.hGetCode());
          if(idNet.fTitle != null) xml.hWriteAttribut("ti", idNet.fTitle);
          // Only entries with a positive status carry type and version details; the workspace is
          // consulted only here.
          if(idNet.fStatus > 0){
            IHItemType itDef = fWsp.hGetItemType(idNet.fUriSs);
            if(itDef!= null){
              String sign = idNet.hGetSignature();
              // The version's own signature takes precedence, and the item type's signature is the
              // fallback.
              if(sign == null)sign = itDef.hGetItemTypeSignature();
              if(sign != null)xml.hWriteAttribut("sgn", sign);
              xml.hWriteAttribut("spSs", itDef.hGetSpace());
              xml.hWriteAttribut("cdSs", itDef.hGetCode());
              if(itDef.hGetModulePres() != null){
              }
            }
            if(idNet.fModifDt !=null)xml.hWriteAttribut("mDt",HSDialogViewObject.xFormatDate(idNet.fModifDt));
            xml.hWriteAttribut("vrs", idNet.fVersion);
            if(idNet.fComment != null && idNet.fComment.length() > 0) xml.hWriteAttribut("vrsCom", idNet.fComment);
          }
          // An entry with pointers is written as an open element with ptr children, and one
          // without pointers as an empty element.
          if(idNet.fFirstPointer != null){
            xml.hWriteEndOpenTag();
            for (HItemDefVersNet.HPointer ptr = idNet.fFirstPointer; ptr != null; ptr = ptr.fNextPointer) {
              xml.hWriteStartTag("ptr");
              xml.hWriteAttribut("refi", ptr.fUriDest);
              xml.hWriteAttribut("ns", ptr.fNameNs);
              xml.hWriteAttribut("nm", ptr.fName);
              if(ptr.fParams != null) xml.hWriteAttribut("params", ptr.fParams);
              // The sign of fType gives the direction and its magnitude the kind; for example -2
              // is written as LinkAsc, and any value other than 1, -1, 2 or -2 writes no type
              // attribute.
              if(ptr.fType==1){
                xml.hWriteAttribut("type", "RefDesc");
              }else if(ptr.fType==-1){
                xml.hWriteAttribut("type", "RefAsc");
              }else if(ptr.fType==2){
                xml.hWriteAttribut("type", "LinkDesc");
              }else if(ptr.fType==-2){
                xml.hWriteAttribut("type", "LinkAsc");
              }
              xml.hWriteEndEmptyTag();
            } 
            xml.hWriteCloseTag("iNet");
          }else{
            xml.hWriteEndEmptyTag();
          }
        }
      }
      xml.hWriteCloseTag("iNetList");
      // Closing the writer flushes the pending characters into the buffer before its length and
      // text are read.
      out.close();
      if (sTrace.hIsActive()) {
        HLogMgr.hPublishTrace(buff.toString(encoding));
      }
      pRes.setContentLength(buff.hGetLenght());
      ServletOutputStream out2 = pRes.getOutputStream();
      buff.hWriteIn(out2);
    } finally {
      // The buffer is released even when writing or sending fails.
      buff.hClose();
    }
  }


}
