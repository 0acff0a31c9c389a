package com.velvevo.m.co.dialog.webdav;

import java.util.Date;

/**
 * Contient les informations liées à une ressource webdav.
 */
public class HWebdavResource implements IHWebdavResource {
  protected String fResourceType = null;  
  protected String fPath = null;  
  protected String fUrlRoot = null;
  protected String fUriInRoot = null;
  protected Date fModifDate = null;  
  protected int fContentLength = -1;  
  
  protected String fContentType = null;  
  protected Date fCreationDate = null;  
  protected String fDisplayName = null;
  
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetContentLength()
   */
  public int hGetContentLength() {
    return fContentLength;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetContentType()
   */
  public String hGetContentType() {
    return fContentType;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetResourceType()
   */
  public String hGetResourceType() {
    return fResourceType;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetCreationDate()
   */
  public Date hGetCreationDate() {
    return fCreationDate;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetDisplayName()
   */
  public String hGetDisplayName() {
    // The display name is derived from the path on first read unless hSetDisplayName set it
    // earlier.
    if(fDisplayName == null) hConstructDisplayNameFromPath();
    return fDisplayName;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetModifDate()
   */
  public Date hGetModifDate() {
    return fModifDate;
  }
  /**
   * @see com.velvevo.m.co.dialog.webdav.IHWebdavResource#hGetPath()
   */
  public String hGetPath() {
    // The path is cached and built from both parts, so root and URI must both be set first.
    // Otherwise concat throws NullPointerException.
    if(fPath == null) fPath = fUrlRoot.concat(fUriInRoot);
    return fPath;
  }
  /**
   * URL racine du dossier webdav.
   */
  public String hGetUrlRoot() {
    return fUrlRoot;
  }
  /**
   * URI de la ressource relative à la racine.
   */
  public String hGetUriInRoot() {
    return fUriInRoot;
  }
    
  //----------------  Public interface HWebdavResource  -----------------//    
  /** * Taille du contenu de la ressource source */  
public void hSetContentLength(int pContentLength) {
  fContentLength = pContentLength;
}
/** * Type Mime du contenu de la ressource source */
public void hSetContentType(String pContentType) {
  fContentType = pContentType;
}
/** * Date de creation de la ressource */
public void hSetCreationDate(Date pCreationDate) {
  fCreationDate = pCreationDate;
}
/** * Le nom affiché */ 
public void hSetDisplayName(String pDisplayName) {
  fDisplayName = pDisplayName;
}
/** * Extrait le nom a afficher a partir du Path */
public void hConstructDisplayNameFromPath() {
  // Calling hGetPath also fills fPath, which the lines below read directly.
  if(hGetPath() != null) {
    if (fPath.endsWith("/")) {
      final int index = fPath.lastIndexOf('/', fPath.length() - 2);
      fDisplayName = fPath.substring(index + 1, fPath.length() - 1);
    } else {
        final int index = fPath.lastIndexOf('/');
        fDisplayName = fPath.substring(index + 1);
    }
  }
}
/** * Date de modification */
public void hSetModifDate(Date pModifDate) {
  fModifDate = pModifDate;
}
/** * Ressoucre relative a la racine. URI commencent toutes par un '/' et la rootUrl termine toutes par un '/'.
 * le hGetPath vaut rootUrl + uriInRoot */ 
public void hSetUriInRoot(String pUriInRoot) {
  // Clears the cached path so the next hGetPath rebuilds it from the new URI.
  fPath = null;
  fUriInRoot = pUriInRoot;
}
/** * URL ou est la racine du dossier webdav (avec le host et la servlet) */
public void hSetUrlRoot(String pRootUrl) {
  // Clears the cached path so the next hGetPath rebuilds it from the new root.
  fPath = null;
  fUrlRoot = pRootUrl;
}
/** * Type de ressource, soit TYPE_RESOURCE_COLLECTION, soit TYPE_RESOURCE_NORMAL */
public void hSetResourceType(String pResourceType) {
  fResourceType = pResourceType;
}
}
