/*
 * Binds a module's XML configuration to a save module of the item type through SAX start-element
 * callbacks: a module element picks or creates the HModuleSaveAutoMultiRes kept in fModule, and
 * later genItem and genItemSuppr elements add or remove generation entries on it. The module
 * element must come first, since the other two elements call through fModule, which starts null.
 */
package com.velvevo.m.bdp.module.save.automultires;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleSaveAutoMultiResLoader extends HModuleLoader {

  public static final String TAG_GENITEM  = "genItem";
  public static final String TAG_GENITEMDEL  = "genItemSuppr";
  public static final String TAG_GENITEM_ATT_URIRES  = "uriRes";
  public static final String TAG_GENITEM_ATT_ERRNULL  = "errorIfNotExist";
  public static final String TAG_GENITEM_ATT_WARNULL  = "warningIfNotExist";
  public static final String TAG_GENITEM_ATT_ERRLEN0  = "errorIfLength0";
  public static final String TAG_GENITEM_ATT_WARLEN0  = "warningIfLength0";
  protected HModuleSaveAutoMultiRes fModule=null;
  public boolean hIsActiveForRepository() {
    return false;
  }
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if("module".equals(pLocalName)){
      String codeModule=pAttributes.getValue("code");
      IHModule module=fItemType.hGetModule(codeModule);
      // An existing module under this code is reused only if it has this class; otherwise a new
      // one is created and registered under the code.
      if(module instanceof HModuleSaveAutoMultiRes){
        fModule=(HModuleSaveAutoMultiRes)module;
      }else{
        fModule  = new HModuleSaveAutoMultiRes(fItemType,codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    }else if(TAG_GENITEM.equals(pLocalName)){
      // The length-0 attributes are passed before the not-exist ones to match xAddModuleGenItem's
      // parameter order; a missing attribute arrives as null, which disables that message.
      fModule.xAddModuleGenItem(pAttributes.getValue("codeModule"), pAttributes.getValue(TAG_GENITEM_ATT_URIRES),pAttributes.getValue(TAG_GENITEM_ATT_ERRLEN0),pAttributes.getValue(TAG_GENITEM_ATT_WARLEN0),pAttributes.getValue(TAG_GENITEM_ATT_ERRNULL),pAttributes.getValue(TAG_GENITEM_ATT_WARNULL));      
    }else if(TAG_GENITEMDEL.equals(pLocalName)){
      fModule.xRemoveModuleGenItem(pAttributes.getValue("codeModule"));      
    }
    // Returns true for every element, whether or not it was handled.
    return true;
  }
}
