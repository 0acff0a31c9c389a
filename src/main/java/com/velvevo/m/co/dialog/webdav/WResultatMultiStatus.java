package com.velvevo.m.co.dialog.webdav;

import com.velvevo.i.co.pages.IHPageResultatServlet;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.stream.HBufferStream;

import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contient le résultat d'une requete Multi-status Webdav. 
 * Les résultats avec plusieurs status hérite de cette classe.
 */
public abstract class WResultatMultiStatus implements IHPageResultatServlet {

  public static String sEncodingXml = "iso-8859-1";
  public static HTrace sTrace = HTraceMgr.hRegister(WResultatMultiStatus.class.getName(), "Trace les r\u00e9sultats 'multistatus' des requ\u00eates webdav.");
  
  protected String fEncoding = null;

  /**
   * @see com.velvevo.i.co.pages.IHPageResultatServlet#hExecute(com.velvevo.m.co.dialog.IHDialog, HttpServletRequest, HttpServletResponse)
   */
  public void hExecute(IHDialog pDialog, HttpServletRequest pCtxExecution, HttpServletResponse pCtxReponse) throws Exception {
    pCtxReponse.addHeader("Cache-Control", "no-cache");
    pCtxReponse.addHeader("Expires", "0");
    // The response reuses the request's character encoding and falls back to sEncodingXml when the
    // request declares none.
    fEncoding = pCtxExecution.getCharacterEncoding();
    if(fEncoding == null){
      fEncoding = sEncodingXml;
    }
    pCtxReponse.setStatus(HWebdavCodes.SC_MULTI_STATUS);
    //@internationalization:off
    pCtxReponse.setContentType("text/xml; charset=" + fEncoding);
    //@internationalization:on

    Writer out = null;
    // The whole XML body is buffered first so Content-Length can be set before anything is sent.
    HBufferStream data = new HBufferStream();
    try {
      // Write the response body
      out = new OutputStreamWriter(data, fEncoding);

      HXmlWriterIO xml = new HXmlWriterIO(out);
      xml.hWriteHeaderXml(fEncoding);
      xml.hWriteStartTag("multistatus");      
      xml.hWriteAttribut("xmlns", "DAV:");
      xml.hWriteEndOpenTag();
      xWriteResponses(xml);
      xml.hWriteCloseTag("multistatus");
      // The writer is closed here to flush all characters into the buffer before its length is
      // read.
      out.close();

      // The trace re-decodes the buffer with the same encoding it was written in.
      if (sTrace.hIsActive()) HLogMgr.hPublishTrace(data.toString(fEncoding));
      pCtxReponse.setContentLength(data.hGetLenght());
      data.hWriteIn(pCtxReponse.getOutputStream());
    } finally {
      // Releases the buffer even when writing the XML or the response fails.
      data.hClose();
    }
  }

  /**
   * Une réponse multi status comprend des réponses dépendantes du type de requete.
   * @param xml : objet XmlWriter ou écrire le XML
   * @throws Exception
   */
  abstract public void xWriteResponses(IHXmlWriter xml) throws Exception;
}
