/*
 * Holder of a sub-item tree, with default depth-first searches built only on getSubItems.
 */
package eu.velvevo.wsp.item;

import java.util.List;

public interface ISubItemsHolder{

  List<? extends ISubItem> getSubItems();
  
  default ISubItem getSubItemById(String pId){
    List<? extends ISubItem> vSubItems = getSubItems();
    if(vSubItems != null){
      int vSize = vSubItems.size();
      for(int i = 0 ; i < vSize ; i++){
        ISubItem vSubItem = vSubItems.get(i);
        // Pre-order search: a sub-item is compared before its descendants, and the first match in
        // list order wins; null when nothing matches.
        if(vSubItem.getSid().equals(pId)){
          return vSubItem;
        }else{
          vSubItem = vSubItem.getSubItemById(pId);
          if(vSubItem != null){
            return vSubItem;
          }
        }
      }
    }
    return null;
  }
  
  default String getSubItemSgn(String pId){
    ISubItem vSubItem = getSubItemById(pId);
    // Returns the model of the found sub-item, or null when no sub-item has that id.
    return vSubItem != null ? vSubItem.getModel() : null;
  }
  
  /**
   * Adds ancestors from nearest to outermost, excluding the target itself. For A containing B
   * containing C, searching C from the holder: B finds C and returns true, A adds B, then the
   * holder adds A, giving [B, A].
   */
  default boolean getSubItemAnc(String pSubItemId, List<ISubItem> pToFill){
    List<? extends ISubItem> vSubItems = getSubItems();
    if(vSubItems != null){
      int vSize = vSubItems.size();
      for(int i = 0 ; i < vSize ; i++){
        ISubItem vSubItem = vSubItems.get(i);
        if(vSubItem.getSid().equals(pSubItemId)){
          return true;
        }else if(vSubItem.getSubItemAnc(pSubItemId,pToFill)){
          pToFill.add(vSubItem);
          return true;
        }
      }
    }
    return false;
  }

  default boolean isAncestorOf(ISubItem pOther){
    List<? extends ISubItem> vSubItems = getSubItems();
    if(vSubItems != null){
      int vSize = vSubItems.size();
      for(int i = 0 ; i < vSize ; i++){
        ISubItem vSubItem = vSubItems.get(i);
        // Compares by identity, not by id.
        if(vSubItem == pOther){
          return true;
        }
        if(vSubItem.isAncestorOf(pOther)){
          return true;
        }
      }
    }
    return false;
  }
  
}
