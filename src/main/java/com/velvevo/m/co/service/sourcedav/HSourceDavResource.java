package com.velvevo.m.co.service.sourcedav;

import com.velvevo.m.co.dialog.webdav.HWebdavResource;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.src.ISrcNode;

/**
 * Ressource WebDAV d'une source : elle garde la source qu'elle décrit, une IHSource pour le service sourcedav, un
 * ISrcNode pour le service viewdav (que son sender lit par hGetSource).
 */
public class HSourceDavResource extends HWebdavResource {

  protected IHSource fSourceElem = null;

  protected ISrcNode fSource = null;

  /**
   * Each constructor sets only one of the two fields. hGetSource returns null for a resource built
   * from an IHSource.
   */
  public HSourceDavResource(IHSource pSource) {
    fSourceElem = pSource;
  }

  public HSourceDavResource(ISrcNode pSource) {
    fSource = pSource;
  }

  public ISrcNode hGetSource() {
    return fSource;
  }
}
