/*
 * Source server that also records which item codes it uses.
 */
package com.velvevo.m.bdp.module.viewsource;

import com.velvevo.src.ISrcServer;

public interface IHViewSource extends ISrcServer{
  
  void wAddItemInUse(String pCode);
}
