/*
 * Base for typed, named attributes: it stores a name and a namespace and gives every value, link,
 * parameter and problem accessor a default that throws an exception built by LogMgr, naming the
 * type from hGetTypeAttr. Subclasses override only the accessors that fit their type. Calling an
 * unsupported one, such as the date getter on a number attribute, therefore fails at run time
 * instead of returning a default value. Each subclass supplies xWriteItemForSave to write its own
 * XML form.
 */
package com.velvevo.m.bdp.item.base;

import com.velvevo.m.bdp.item.IHAttr;
import com.velvevo.m.bdp.item.IHProblem;
import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.fw.log.LogMgr;

import java.util.Date;
import java.util.Iterator;

public abstract class XAttr implements IHAttr{

   protected String                fName = "";
   protected String                fSpace = "";
   
   public XAttr(HItem pOwner, String pSpace, String pName){
      super();
      // A null name or namespace becomes an empty string, so hGetName and hGetSpace never return
      // null.
      fName = pName != null ? pName : "";
      fSpace = pSpace != null ? pSpace : "";
   }

   @Override
   public String hGetName(){
      return fName ;
   }
   @Override
   public String hGetSpace(){
      return fSpace;
   }
   
   /**
    * Like every default below, this throws through LogMgr; XAttrLink replaces it with a stored
    * URI.
    */
   public String getRefUri() throws Exception {
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public String hGetParamsRel() throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public String hGetStringValue() throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public Date hGetDateValue() throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public double hGetDoubleValue() throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public void hSetDateValue(Date pDate) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   @Override
   public void hSetDoubleValue(double pValue) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
   @Override
   public void hSetParamsRel(String pRelParameters) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
   public void setRefUri(String pUri) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
   @Override
   public void hSetStringValue(String pValue) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
   /**
    * Problem tracking exists only in subclasses that keep a problem chain; here listing problems,
    * adding errors and adding warnings all throw.
    */
   @Override
   public Iterator hGetProblems() throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
   /**
    * Writes the form used for saving; each subclass chooses the element name and how the value is
    * encoded.
    */
   public abstract void xWriteItemForSave(IXmlWriter pWriter) throws Exception;

   @Override
   public IHProblem hAddError(String pCode, String pMsg, String pContent) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }

   @Override
   public IHProblem hAddWarning(String pCode, String pMsg, String pContent) throws Exception{
      throw LogMgr.newException("Cette méthode n'est pas supportée pour un attribut de type '"+hGetTypeAttr()+"'.");
   }
   
}
