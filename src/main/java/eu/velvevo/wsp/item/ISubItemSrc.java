/*
 * Source-node aspect, requested through TYPE, that gives the id and object of the sub-item the
 * node stands for.
 */
package eu.velvevo.wsp.item;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

public interface ISubItemSrc {
  
  public static ISrcAspectDef<ISubItemSrc> TYPE = new SrcAspectDef<>(ISubItemSrc.class).readContent();

  String getSubItemId(); 
  
  ISubItem getSubItem();
  
}
