/*
 * Abstract base for item attributes. It stores a name and a namespace, turning null into "". Every
 * typed getter and setter, plus the problem methods, throws by default an exception built by
 * HLogMgr. The message, in French, says the method is not supported for the attribute type given
 * by hGetTypeAttr. Subclasses override only the accessors that fit their type and must supply
 * xWriteItemForSave.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.util.Date;
import java.util.Iterator;

public abstract class XAttr implements IHAttr {
  protected String fName = "";
  protected String fSpace = "";

  /**
   * pItem is accepted but not stored here; only the two names are kept, so hGetName and hGetSpace
   * never return null.
   */
  public XAttr(HItem pItem, String pNameSpace, String pName) {
    fName = pName != null ? pName : "";
    fSpace = pNameSpace != null ? pNameSpace : "";
  }

  public String hGetName() {
    return fName;
  }

  public String hGetSpace() {
    return fSpace;
  }

  /**
   * Default for every unsupported operation: it throws instead of returning a neutral value, so
   * callers must know the attribute type before calling. The text includes hGetTypeAttr, for
   * example 'Date' for XAttrDate.
   */
  public String hGetCodeItemRel() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public String hGetSpaceItemRel() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public String hGetVersionItemRef() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public String hGetParamsRel() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * XAttrDate and XAttrLString override this getter and hSetStringValue, so on them these calls
   * succeed.
   */
  public String hGetStringValue() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * Of the subclasses here, only XAttrDate overrides the Date getter and setter.
   */
  public Date hGetDateValue() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * Neither XAttrDate nor XAttrLString overrides the double pair, so on both, this getter and
   * hSetDoubleValue throw.
   */
  public double hGetDoubleValue() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * The relation setters fail the same way as their getters, unless a subclass overrides both.
   */
  public void hSetCodeItemRel(String pCode) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public void hSetDateValue(Date pDate) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public void hSetDoubleValue(double pValue) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public void hSetParamsRel(String pParams) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public void hSetSpaceItemRel(String pSpace) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public void hSetStringValue(String pValue) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * Problems are not kept at this level; with no override, asking for them throws rather than
   * giving an empty iterator.
   */
  public Iterator hGetProblems() throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  /**
   * Each subclass writes its own element for saving; XAttrDate uses "attrDate", and XAttrLString
   * uses "attrLStr".
   */
  public abstract void xWriteItemForSave(IHXmlWriter pWriter) throws Exception;

  /**
   * Errors and warnings can be attached only by a subclass that overrides these two methods; here
   * both throw.
   */
  public IHProblem hAddError(String pCode, String pMsg, String pContent) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }

  public IHProblem hAddWarning(String pCode, String pMsg, String pContent) throws Exception {
    throw HLogMgr.hNewException(new StringBuffer()
        .append("Cette m\u00e9thode n'est pas support\u00e9e pour un attribut de type '").append(hGetTypeAttr())
        .append("'.").toString());
  }
}
