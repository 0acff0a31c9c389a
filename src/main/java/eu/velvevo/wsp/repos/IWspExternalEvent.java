package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.UriEventType;

import eu.velvevo.commons.util.lang.IAdaptable;

public interface IWspExternalEvent extends IAdaptable {
  
  public static enum WspExtEvtType {
    /** changement dans le contenu d'un ou plusieurs items dans un wsp*/
    srcContentChanged, 
    /** changement dans les métadonnées de un ou plusieurs items dans un wsp*/
    srcMetaChanged,
    /** Dénote l'événement levé pour le wsp source lors d'un déplacement d'items à l'intérieur d'un même wsp*/
    intraWspMoved
  };
  
  /**
   * Exposed through IAdaptable for events on one changed source, identified by wsp code and URI.
   */
  public interface ISrcChangeAdapter {
    public String getWspCode();
    public String getChangedSrcUri();
    public UriEventType getUriEventType();
  }
  
  /**
   * For a move, both URIs belong to the single workspace given by getWspCode().
   */
  public interface ISrcMoveAdapter {
    public String getWspCode();
    public String getSrcUriFrom();
    public String getSrcUriTo();
  }
  
  public WspExtEvtType getWspEvtType();
}
