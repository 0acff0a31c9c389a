/*
 * Reports the compilation state of the dialog's item type as an XML itemType element whose status
 * attribute is the numeric compile status. One empty problem element follows for each compile
 * problem, with its level, code, message and details. Nothing is caught here, so an exception
 * propagates to the caller after the finally block closes the writer.
 */
package com.velvevo.i.ihmcms.serv;

import com.velvevo.i.ihmcms.HServletBase;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.service.tabitemtype.HSDialogTabItemType;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.s.fw.util.xml.HXmlWriterIO;
import com.velvevo.s.fw.utils.HCharSeqUtil;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTabItemType extends HServletBase {
  
  public void xService(HttpServletRequest pReq, HttpServletResponse pResp, IHDialog pDialog) throws Exception {
    HSDialogTabItemType vDialog = (HSDialogTabItemType)pDialog;
    hSetContentType(pResp, "text/xml; charset=UTF-8");
    Writer vW = hGetWriterUTF8(pResp);
    HXmlWriterIO vWriter = new HXmlWriterIO(vW);
    try {
      IHItemType vItemType = vDialog.hGetItemType();
      vWriter.hWriteStartTag("itemType");
      vWriter.hWriteAttribut("xmlns", "scenari");
      // The status integer is written as its decimal string, not mapped to a label.
      vWriter.hWriteAttribut("status", HCharSeqUtil.hGetIntToString(vItemType.hGetCompilStatus()));
      vWriter.hWriteEndOpenTag();
      IHProblem vProblem;
      // Problems are written in the iterator's order. A type with no problems gives an itemType
      // element with no children.
      for(Iterator vIt = vDialog.hGetItemType().hGetCompilProblems(); vIt.hasNext();) {
        vProblem = (IHProblem)vIt.next();
        vWriter.hWriteStartTag("problem");
        vWriter.hWriteAttribut("level", vProblem.hGetType());
        vWriter.hWriteAttribut("code", vProblem.hGetCode());
        vWriter.hWriteAttribut("message", vProblem.hGetMessage());
        vWriter.hWriteAttribut("details", vProblem.hGetContent());
        vWriter.hWriteEndEmptyTag();
      }
      vWriter.hWriteCloseTag("itemType");
    } finally {
      vWriter.hClose();
    }
  }
  
}
