package com.velvevo.m.co.dialog.webdav;

import java.util.Comparator;
import java.util.Date;

/**
 * Contient les informations liées à une ressource webdav.
 */
public interface IHWebdavResource {
  
  /**
   * Type d'une ressource collection
   */
  public static final String TYPE_RESOURCE_COLLECTION = "collection";

  /**
   * Type d'une ressource normale
   */
public static final String TYPE_RESOURCE_NORMAL = "";
  /**
   * Comparator sur le tri en fonction du displayName.
   */
  public static final Comparator COMPARATOR_ON_DISPLAYNAME = new Comparator() {
    public final int compare(Object pObj1, Object pObj2) {
      // Ordering ignores case, so "a.txt" and "A.TXT" compare equal. Display names may be derived
      // from the path on demand.
      return ((IHWebdavResource)pObj1).hGetDisplayName().compareToIgnoreCase(((IHWebdavResource)pObj2).hGetDisplayName());
    }
  };
  /**
   * Comparator tenant compte du type des ressource (les collections passent devant les fichiers.
   * Pour les ressource de même type, c'est un tri par le nom affiché.
   */
  public static final Comparator COMPARATOR_ON_FOLDER_DISPLAYNAME = new Comparator() {
    public final int compare(Object pObj1, Object pObj2) {
      final IHWebdavResource webdavResource1 = (IHWebdavResource)pObj1;
      final IHWebdavResource webdavResource2 = (IHWebdavResource)pObj2;
      // Resource types must be set on both sides, since equals is called on the first operand.
      final boolean is1Dir = webdavResource1.hGetResourceType().equals(TYPE_RESOURCE_COLLECTION);
      final boolean is2Dir = webdavResource2.hGetResourceType().equals(TYPE_RESOURCE_COLLECTION);
      // Within the same kind the order falls back to the display name, as in
      // COMPARATOR_ON_DISPLAYNAME.
      if (is1Dir == is2Dir)
        return webdavResource1.hGetDisplayName().compareToIgnoreCase(webdavResource2.hGetDisplayName());
      // A collection always sorts before a non-collection, whatever the names.
      return is1Dir ? -1 : 1;
    }
  };
  
  public int hGetContentLength();
  public String hGetContentType();
  public String hGetResourceType();
  public Date hGetCreationDate();
  public String hGetDisplayName();
  public Date hGetModifDate();
  public String hGetPath();
}
