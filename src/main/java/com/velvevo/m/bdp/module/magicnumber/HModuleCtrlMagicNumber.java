/*
 * Checks an item's raw content stream against a predicate and, when the predicate fails, either
 * throws, adds a content warning or adds a content error, as set by the configured status. The
 * loader builds the module with its predicate and may change the status through setIfUnsatisfied
 * before items are filled. The DOM variant of hFillItem does nothing.
 */
package com.velvevo.m.bdp.module.magicnumber;

import com.velvevo.m.bdp.module.HModule;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.io.InputStream;

import org.w3c.dom.Document;

public class HModuleCtrlMagicNumber extends HModule implements IHModuleGenItem {

  public static enum EMagicNumberUnsatisfiedStatus {
    reject, warning, error
  }

  protected IPredicate fPredicates = null;

  /**
   * Defaults to error, so a failed predicate marks the item with a content error unless the loader
   * sets another status.
   */
  protected EMagicNumberUnsatisfiedStatus fIfUnsatisfied = EMagicNumberUnsatisfiedStatus.error;

  public HModuleCtrlMagicNumber(IObjectType.IObjectTypeInternal pType, String pCdModule, IPredicate pPredicates) {
    super(pType, pCdModule);
    fPredicates = pPredicates;

  }

  @Override
  public int hGetParametersType() {
    return 1;
  }

  @Override
  public void hFillItem(IItem pItem, InputStream pStream) throws Exception {
    // A null predicate skips the check, so every stream passes.
    if (fPredicates != null && !fPredicates.match(pStream)) {
      switch (fIfUnsatisfied) {
        case reject:
          // Only reject stops the filling, by throwing with the item type code in the message;
          // warning and error go on and record the same keyed message on the item.
          throw LogMgr.newException("Unsatisfied magicNumber for itemType '%s'", pItem.getItemType().getCodeType());
        case warning:
          pItem.addContentWarning(/* key: */"system.unsatisfiedMagicNumber", "Unsatisfied magicNumber", /* user parameters for the message: */null);
          break;
        case error:
          pItem.addContentError(/* key: */"system.unsatisfiedMagicNumber", "Unsatisfied magicNumber", /* user parameters for the message: */null);
      }

    }
  }

  @Override
  public void hFillItem(IItem pItem, Document pDom) throws Exception {
  }

  /** @param pIfUnsatisfied the ifUnsatisfied to set */
  public void setIfUnsatisfied(EMagicNumberUnsatisfiedStatus pIfUnsatisfied) {
    fIfUnsatisfied = pIfUnsatisfied;
  }

}
