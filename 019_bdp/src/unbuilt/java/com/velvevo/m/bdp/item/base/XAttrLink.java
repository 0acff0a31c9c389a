/*
 * Holds a link-type attribute of an item: the space and code of the target item, optional params
 * text, and a chain of error or warning problems. It writes all of this as an attrLink XML
 * element. The setters turn null input into defaults, and hAddError and hAddWarning prepend to the
 * problem chain. hWriteXml writes that chain, while xWriteItemForSave leaves it out.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.util.xml.IHXmlWriter;
import com.velvevo.s.fw.utils.HCollections;

import java.util.Iterator;

public class XAttrLink extends XAttr{
  /**
   * Placeholder code stored when no target code is given, so hGetCodeItemRel returns "?" rather
   * than null or an empty string.
   */
  public static String sCodeNull = "?";
  protected String fCodeItem = sCodeNull;
  protected String fSpaceItem = "";
  protected String fParams = null;
  /**
   * Head of a singly linked chain of problems joined through HProblem.fNext; null means none, and
   * hGetProblems then hands back an empty iterator.
   */
  protected HProblem fFirstProblem = null;
  
  public XAttrLink(HItem pItem, String pSpace, String pName) {
    super(pItem, pSpace, pName);
  }

  public String hGetTypeAttr() {
    return "Link";
  }

  final public String hGetSpaceItemRel() throws Exception {
    return fSpaceItem;
  }
  final public String hGetCodeItemRel() throws Exception {
    return fCodeItem;
  }

  final public String hGetParamsRel() throws Exception {
    return fParams;
  }
  final public Iterator hGetProblems() throws Exception {
    return fFirstProblem != null ? fFirstProblem.wIterator() : HCollections.hEmptyIterator();
  }
  
  final public void hSetCodeItemRel(String pCodeItem) throws Exception {
    // Both null and "" map to sCodeNull, so the cdPtd attribute written later is never empty.
    if (pCodeItem==null || pCodeItem.length()==0) fCodeItem = sCodeNull;
    else fCodeItem = pCodeItem;
  }
  final public void hSetParamsRel(String pParams) throws Exception {
    fParams = pParams;
  }
  final public void hSetSpaceItemRel(String pSpaceItem) throws Exception {
    fSpaceItem = pSpaceItem != null ? pSpaceItem : "";
  }

  /**
   * Save form: space, name, target space and target code as attributes, then params if present;
   * problems are never written here.
   */
  public void xWriteItemForSave(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrLink");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
    pXmlWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());
    if (fParams!=null) {
      pXmlWriter.hWriteEndOpenTag();
      pXmlWriter.hWriteTag("params", fParams);
      pXmlWriter.hWriteCloseTag("attrLink");
    } else {
      pXmlWriter.hWriteEndEmptyTag();
    }
  }

  public void hWriteXml(IHXmlWriter pXmlWriter) throws Exception {
    pXmlWriter.hWriteStartTag("attrLink");
    pXmlWriter.hWriteAttribut("ns", hGetSpace());
    pXmlWriter.hWriteAttribut("nm", hGetName());
    pXmlWriter.hWriteAttribut("spPtd", hGetSpaceItemRel());
    pXmlWriter.hWriteAttribut("cdPtd", hGetCodeItemRel());
    // The element gets a body when params or problems exist, with params before the pbs block;
    // with neither it is closed as an empty tag.
    if (fParams!=null || fFirstProblem != null) {
      pXmlWriter.hWriteEndOpenTag();
      if (fParams!=null) pXmlWriter.hWriteTag("params", fParams);
      if (fFirstProblem!=null) {
        pXmlWriter.hWriteOpenTag("pbs");
        HProblem lPb = fFirstProblem;
        while (lPb != null) {
          lPb.hWriteXml(pXmlWriter);
          lPb = lPb.fNext;
        }
        pXmlWriter.hWriteCloseTag("pbs");
      }
      pXmlWriter.hWriteCloseTag("attrLink");
    } else {
      pXmlWriter.hWriteEndEmptyTag();
    }
  }

  /**
   * The new problem becomes the chain head, so after adding A then B, hWriteXml writes B before A
   * inside pbs.
   */
  public IHProblem hAddError(String pCode, String pShortMess, String pFullMess) throws Exception {
    HProblem lPb = new HProblem("Error", pCode, pShortMess, pFullMess);
    lPb.fNext = fFirstProblem;
    fFirstProblem = lPb;
    return lPb;
  }

  public IHProblem hAddWarning(String pCode, String pShortMess, String pFullMess) throws Exception {
    HProblem lPb = new HProblem("Warning", pCode, pShortMess, pFullMess);
    lPb.fNext = fFirstProblem;
    fFirstProblem = lPb;
    return lPb;
  }

  /**
   * Splits the uri into space and code through HQCode; a null or empty uri resets both to their
   * defaults, "" and sCodeNull.
   */
  final public void hSetUiiRel(String pUii) throws Exception {
    if (pUii==null || pUii.length()==0) {
      fSpaceItem = "";
      fCodeItem = sCodeNull;
    } else {
      fSpaceItem = HQCode.hGetSpaceFromUri(pUii);
      fCodeItem = HQCode.hGetCodeFromUri(pUii);
   }
  }
}
