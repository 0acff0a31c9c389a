/*
 * Collects cached items with their commit contexts. On hCommit or hRollback it applies the
 * matching call to each pair in the order the pairs were added, holding the workspace's monitor
 * for the whole pass.
 */
package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHItem;
import com.velvevo.m.bdp.item.IHTransaction;

import java.util.ArrayList;
import java.util.List;

public class XTransactionFs implements IHTransaction{

  /**
   * Flat list of pairs, with the item at an even index and its context at the next odd index; it
   * stays null until the first add.
   */
  protected List fItemsToCommit = null;
  protected HWorkspaceFs fWsp;
  
  public XTransactionFs(HWorkspaceFs pWsp) {
    fWsp = pWsp;
  }

  public void addItemToCommit(XItemCache pItem, IHItem pCommitCxt){
    if(fItemsToCommit == null) fItemsToCommit = new ArrayList();
    fItemsToCommit.add(pItem);
    fItemsToCommit.add(pCommitCxt);
  }
  
  @Override
  public void hCommit() throws Exception{
    if(fItemsToCommit != null){
      // An exception from one item stops the pass and propagates, and later items are not reached.
      synchronized (fWsp) {
        for(int i=0; i<fItemsToCommit.size(); i+=2){
          XItemCache item = ((XItemCache)fItemsToCommit.get(i));
          IHItem cxt = ((IHItem)fItemsToCommit.get(i+1));
          item.hCommit(cxt);
        }
      }
    }
  }
  @Override
  public void hRollback() throws Exception{
    if(fItemsToCommit != null){
      synchronized (fWsp) {
        for(int i=0; i<fItemsToCommit.size(); i+=2){
          XItemCache item = ((XItemCache)fItemsToCommit.get(i));
          IHItem cxt = ((IHItem)fItemsToCommit.get(i+1));
          item.hRollback(cxt);
        }
      }
    }
  }
}
