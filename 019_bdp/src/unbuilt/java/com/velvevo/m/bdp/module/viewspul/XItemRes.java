/*
 * A resource that a spul points to. Its source server is built on the first call to
 * hGetSourceServer, from the tree's workspace and delegate module code, and then kept in fServer.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.m.bdp.module.viewsource.HSourceItem;
import com.velvevo.s.co.source.IHSourceServer;

public class XItemRes extends XItem {

  protected XItemSpul fSpul   = null;

  protected IHSourceServer fServer = null;

  public XItemRes(XItemSpul pSpul, HItemDefVersNet pItem) {
    super(pSpul.fRoot, pItem);
    fSpul = pSpul;
  }

  public IHSourceServer hGetSourceServer() throws Exception {
    if (fServer == null) {
      fServer = HSourceItem.hGetSubSourceServer(fItem, fRoot.fWsp, fRoot.fCodeModuleDeleg, fRoot);
    }
    return fServer;
  }

}
