/*
 * Renames an item's data through a compiled XSL stylesheet: hRename records the old space and code
 * on the plan, then returns a WRenamedStream that applies fXsl only when written.
 */
package com.velvevo.m.bdp.module.rename;

import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.HModule;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;

import javax.xml.transform.Templates;

public class HModuleRenameXsl extends HModule implements IHModuleRename {

  public static final String NAME_PARAM_SPACE = "vCurrentSpace";
  public static final String NAME_PARAM_CODE = "vCurrentCode";
  public static final String NAME_PARAM_RENAMINGPLAN = "vRenamingPlan";

  /**
   * Set by HModuleRenameXslLoader; while null the returned stream copies the input unchanged.
   */
  protected Templates fXsl = null;

  public HModuleRenameXsl(IHItemType pItemType, String pCodeModule) {
    super(pItemType, pCodeModule);
  }

  public IHStream hRename(IHRenamingPlan pRenamePlan, String pSpace, String pCode, InputStream pInputData) throws Exception {
    pRenamePlan.hSetCurrentItem(pSpace, pCode);
    return new WRenamedStream(fXsl, pInputData, pRenamePlan, pSpace, pCode);
  }

}
