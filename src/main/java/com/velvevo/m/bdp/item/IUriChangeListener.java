package com.velvevo.m.bdp.item;

/**
 * Ecouteur des changements des uris d'un workspace (voir
 * {@link IHWorkspace#addItemUpdatesListener(IUriChangeListener, boolean)}).
 */
public interface IUriChangeListener {

  /**
   * pEvent may be one of the UriChange subclasses, which carry extra data such as the source node,
   * a flag or the target of a move.
   */
  public void onUriChanged(IUriChange pEvent) throws Exception;
}
