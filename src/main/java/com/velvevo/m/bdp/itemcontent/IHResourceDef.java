package com.velvevo.m.bdp.itemcontent;

import java.util.Date;

public interface IHResourceDef {

  /**
   * Reserved value for a resource URI, kept as a constant so callers compare against a single
   * string.
   */
  public static final String URIRES_NONE = ".";
  
  public String getUriItem() throws Exception;

  public String hGetUriRes() throws Exception;
  
  /**
   * Récupère la taille en octet de la ressource.
   */
  public int hGetLength() throws Exception;

  public Date hGetLastModif() throws Exception;

  public boolean hIsFolder() throws Exception;

  /**
   * traduction unix des droits du contenu
   * 
   * <pre>
   *   00400 Read this contents by its owner 
   *   00200 Write this contents by its owner 
   *   00100 Delete this contents by its owner 
   *   00040 Read this contents by the group owner 
   *   00020 Write this contents by the group owner 
   *   00010 Delete this contents by the group owner 
   *   00004 Read this contents by everyone 
   *   00002 Write this contents by everyone 
   *   00001 Delete this contents by everyone 
   * </pre>
   * 
   * example 777 = read write delete for all.
   */
  public int hGetRights() throws Exception;
}
