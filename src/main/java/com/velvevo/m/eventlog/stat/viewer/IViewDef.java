/*
 * Describes a view by its code, title, MIME type and text encoding.
 */
package com.velvevo.m.eventlog.stat.viewer;

public interface IViewDef{
  
  public String getViewCode();
  
  public String getViewTitle();
  
  public String getViewMimeType();
  
  public String getViewEncoding();

}
