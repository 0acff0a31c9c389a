/*
 * Parses the XML that declares a spul-view module and fills an HModuleViewSpul. A "module" element
 * comes first: it fetches or creates the module under its code and keeps it in fModule, which
 * later elements extend. Each pointer-request element adds one network request. The identification
 * element sets the space and code patterns.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class HModuleViewSpulLoader extends HModuleLoader {

  //******** Déclaration des éléments Xml **********
  public static final String TAG_IDENTIF_SPUL = "identifSpul";

  public static final String TAG_IDENTIF_SPUL_ATT_REGEXPSPACE = "regExpEspaceFs";

  public static final String TAG_IDENTIF_SPUL_ATT_REGEXPCODE = "regExpCodeFs";
  
  public static final String TAG_REQ_POINTER = "requetePointeur";

  public static final String TAG_REQ_POINTER_ATT_NS = "ns";
  
  public static final String TAG_REQ_POINTER_ATT_NAME = "nom";
  
  public static final String TAG_REQ_POINTER_ATT_TYPE = "type";
  
    
  public static final String TYPE_POINTER_REFASC = "RefAsc";
  
  public static final String TYPE_POINTER_REFDESC = "RefDesc";
  
  public static final String TYPE_POINTER_LINKASC = "LinkAsc";
  
  public static final String TYPE_POINTER_LINKDESC = "LinkDesc";
  
  

  protected HModuleViewSpul  fModule        = null;

  @Override
  protected boolean xStartElement(String uri, String localName, String qName, Attributes attributes) throws Exception {
    if ("module".equals(localName)) {
      String codeModule = attributes.getValue("code");
      IHModule module = fItemType.hGetModule(codeModule);
      // A module already registered under this code is reused, so several declarations merge into
      // it; otherwise a new module is registered.
      if (module instanceof HModuleViewSpul) { 
        // Module déjà existant : il est complété.
        fModule = (HModuleViewSpul)module;
      } else {
        // Ce module est déclaré une première fois --> c'est ok.
        fModule = new HModuleViewSpul(fItemType, codeModule);
        fItemType.wSetModule(codeModule, fModule);
      }
    } else if (TAG_REQ_POINTER.equals(localName)) {
      String reqNamespace = attributes.getValue(TAG_REQ_POINTER_ATT_NS);
      String reqName = attributes.getValue(TAG_REQ_POINTER_ATT_NAME);
      String type = attributes.getValue(TAG_REQ_POINTER_ATT_TYPE);
      IHReqItNetBase req = (IHReqItNetBase) hGetItemType().hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
      // The type attribute sets the first value given to hSetValues: RefDesc 1, RefAsc -1,
      // LinkDesc 2, LinkAsc -2. A missing or unknown type falls back to 1, the same as RefDesc.
      if (TYPE_POINTER_REFDESC.equals(type)) {
        req.hSetValues(1, reqNamespace, reqName);
      } else if (TYPE_POINTER_REFASC.equals(type)) {
        req.hSetValues(-1, reqNamespace, reqName);
      } else if (TYPE_POINTER_LINKDESC.equals(type)) {
        req.hSetValues(2, reqNamespace, reqName);
      } else if (TYPE_POINTER_LINKASC.equals(type)) {
        req.hSetValues(-2, reqNamespace, reqName);
      } else {
        req.hSetValues(1, reqNamespace, reqName);
      }

      // This needs an earlier module element, since fModule is only set there.
      fModule.wAddSpulPointerRequest(req);
    } else       if (TAG_IDENTIF_SPUL.equals(localName)) {
      String regExpSpace = attributes.getValue(TAG_IDENTIF_SPUL_ATT_REGEXPSPACE);
      // An absent or empty attribute leaves the pattern already set, so a later identifSpul
      // element replaces only the attributes it gives.
      if(regExpSpace != null && regExpSpace.length()>0) 
        fModule.fSpulSpaceSs = Pattern.compile(regExpSpace);
      String regExpCode = attributes.getValue(TAG_IDENTIF_SPUL_ATT_REGEXPCODE);
      if(regExpCode != null && regExpCode.length()>0) 
        fModule.fSpulCodeSs = Pattern.compile(regExpCode);
    }
    return true;
  }

}
