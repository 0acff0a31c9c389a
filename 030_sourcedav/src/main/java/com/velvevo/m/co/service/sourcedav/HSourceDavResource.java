package com.velvevo.m.co.service.sourcedav;

import com.velvevo.m.co.dialog.webdav.HWebdavResource;
import com.velvevo.s.co.source.IHSource;

/**
 * Ressource WebDAV d'une source du service : elle garde la source qu'elle décrit.
 */
public class HSourceDavResource extends HWebdavResource {

  protected IHSource fSource = null;

  public HSourceDavResource(IHSource pSource) {
    fSource = pSource;
  }

  public IHSource hGetSource() {
    return fSource;
  }
}
