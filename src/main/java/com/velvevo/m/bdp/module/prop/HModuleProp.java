package com.velvevo.m.bdp.module.prop;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;

/**
 * Module holding one string value, set by HModulePropLoader from the "value" attribute. It is null
 * until loaded.
 */
public class HModuleProp extends HModule {
  
  protected String fValue = null;
  
  public HModuleProp(IHItemType pItemType, String pCode) {
    super(pItemType, pCode);
  }
  
  /**
   * @return Returns the fValue.
   */
  public String getValue() {
    return fValue;
  }
  
  /**
   * @param pValue The fValue to set.
   */
  public void setValue(String pValue) {
    fValue = pValue;
  }
  
}
