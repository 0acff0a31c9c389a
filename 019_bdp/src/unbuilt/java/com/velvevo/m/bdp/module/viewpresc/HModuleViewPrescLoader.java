/*
 * Configures a view module from XML as SAX start-element events arrive. A module element looks up
 * the module by its code on the item type, creating and registering a new one if it is missing or
 * of another kind. Later requetePointeur and inclureLuimeme elements then configure that module,
 * so they need a preceding module element to have set fModule.
 */
package com.velvevo.m.bdp.module.viewpresc;

import com.velvevo.m.bdp.item.IHReqItNetBase;
import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleViewPrescLoader extends HModuleLoader {

  public static final String TAG_INCLUDE_HIMSELF = "inclureLuimeme";
  public static final String TAG_REQ_POINTER = "requetePointeur";
  public static final String TAG_REQ_POINTER_ATT_NS = "ns";
  public static final String TAG_REQ_POINTER_ATT_NAME = "nom";
  public static final String TAG_REQ_POINTER_ATT_TYPE = "type";
  public static final String TYPE_POINTER_REFASC = "RefAsc";
  public static final String TYPE_POINTER_REFDESC = "RefDesc";
  public static final String TYPE_POINTER_LINKASC = "LinkAsc";
  public static final String TYPE_POINTER_LINKDESC = "LinkDesc";
  
  protected HModuleViewPresc fModule = null;
  
  protected boolean xStartElement(String aUri, String aLocalName, String aQName, Attributes aAttributes) throws Exception {
    if ("module".equals(aLocalName)) {
      String vCodeModule = aAttributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCodeModule);
      if (vModule instanceof HModuleViewPresc) {
        fModule = (HModuleViewPresc)vModule;
      } else {
        fModule = new HModuleViewPresc(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
    } else if (TAG_REQ_POINTER.equals(aLocalName)) {
      String vNS = aAttributes.getValue(TAG_REQ_POINTER_ATT_NS);
      String vName = aAttributes.getValue(TAG_REQ_POINTER_ATT_NAME);
      String vType = aAttributes.getValue(TAG_REQ_POINTER_ATT_TYPE);
      IHReqItNetBase vReqNet = (IHReqItNetBase)hGetItemType().hGetRepository().hCreateReqItemNet(IHReqItNetBase.class);
      // The type attribute picks the first value: RefDesc gives 1, RefAsc -1, LinkDesc 2 and
      // LinkAsc -2. A missing or unknown type falls back to 1, the same as RefDesc. Namespace and
      // name come from the ns and nom attributes and may be null.
      if (TYPE_POINTER_REFDESC.equals(vType))
        vReqNet.hSetValues(1, vNS, vName);
      else if (TYPE_POINTER_REFASC.equals(vType))
        vReqNet.hSetValues(-1, vNS, vName);
      else if (TYPE_POINTER_LINKDESC.equals(vType))
        vReqNet.hSetValues(2, vNS, vName);
      else if (TYPE_POINTER_LINKASC.equals(vType))
        vReqNet.hSetValues(-2, vNS, vName);
      else
        vReqNet.hSetValues(1, vNS, vName);
      fModule.wAddPointerRequest(vReqNet);
    } else if (TAG_INCLUDE_HIMSELF.equals(aLocalName)) {
      fModule.fIncludeHimself = true;
    }
    // Returns true for every element, including those it ignores.
    return true;
  }

}
