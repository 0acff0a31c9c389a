package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.co.dialog.webdav.HWebdavResource;

/**
 * Ressource WebDAV d'un fichier de la vue du référentiel : elle garde le fichier et en donne le type, "wsp", "space",
 * "itemmono" ou "itemmulti" (item dossier), "res" ou "folder" (ressource d'un item), null pour la racine.
 */
public class HWebdavResourceItem extends HWebdavResource {

  protected IHFile fFile = null;

  public HWebdavResourceItem(IHFile pFile) throws Exception {
    fFile = pFile;
    fModifDate = pFile.hGetModifDate();
  }

  public IHFile hGetFile() {
    return fFile;
  }

  public String hGetType() throws Exception {
    // Status 2 is a folder, following the IHFile convention.
    boolean vFolder = fFile.hGetStatus() == 2;
    // Tested before the item because a resource file also has an item definition.
    if (fFile.hGetUriRes() != null) return vFolder ? "folder" : "res";
    if (fFile.hGetItemDefVers() != null) return vFolder ? "itemmulti" : "itemmono";
    String vPath = fFile.hGetPath();
    // "/" is the root and has no type. "/ws1" is "wsp", "/ws1/sp" is "space".
    if (vPath.length() <= 1) return null;
    // "/wsp" : un workspace ; plus profond, un espace.
    return vPath.indexOf('/', 1) < 0 ? "wsp" : "space";
  }
}
