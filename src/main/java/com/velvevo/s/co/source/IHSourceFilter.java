package com.velvevo.s.co.source;

/**
 * Filtre des sources enfants retenues par IHSource.hListSourceChilds(List, IHSourceFilter).
 */
public interface IHSourceFilter {

  /**
   * Returns true to keep pSource among the children listed.
   */
  boolean hIsAccepted(IHSource pSource) throws Exception;

}
