/*
 * Treats the scr:resources list property of a wrapped document as a flat resource tree keyed by
 * path. Each entry map holds a path and, for files, a content blob; an entry without content
 * counts as a folder. Reads fetch the list and scan it in order. Writes change the fetched list
 * and then store it back with setPropertyValue. The class also lists the document's versions whose
 * origin is history, reads sc:modifier and copies content from another item's document.
 */
package org.renterio.scenari.model.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.renterio.ecm.core.api.Blob;
import org.renterio.ecm.core.api.ClientException;
import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.model.PropertyException;
import org.renterio.scenari.model.ScenariItem;
import org.renterio.scenari.model.ScenariNode;

public class ScenariItemImpl extends ScenariNodeImpl implements ScenariItem {

  public static final String RESOURCES_PROPERTY = "scr:resources";
  public static final String RESOURCE_PATH_PROPERTY = "path";
  public static final String RESOURCE_CONTENT_PROPERTY = "content";
  public static final String MODIFIER_PROPERTY = "sc:modifier";

  public ScenariItemImpl(DocumentModel pDocument) {
    super(pDocument);
  }

  /**
   * Updates the entry with this exact path or appends a new one. A null blob keeps any existing
   * content, so a new path given a null blob becomes a folder entry.
   */
  public void setResource(String pPath, Blob pBlob) throws Exception {
    List<Map<String, Serializable>> vResources = getResources();
    Map<String, Serializable> vResource = searchResource(pPath, vResources);
    if (vResource == null) {
      vResource = new HashMap<String, Serializable>();
      vResource.put(RESOURCE_PATH_PROPERTY, pPath);
      vResources.add(vResource);
    }
    if (pBlob != null) {
      vResource.put(RESOURCE_CONTENT_PROPERTY, (Serializable) pBlob);
    }
    // The whole list is written back even when only one entry changed.
    fDocument.setPropertyValue(RESOURCES_PROPERTY, (Serializable) vResources);
  }

  public Blob getResource(String pPath) throws Exception {
    Map<String, Serializable> vResource = searchResource(pPath);
    if (vResource != null) {
      Blob vResult = (Blob) vResource.get(RESOURCE_CONTENT_PROPERTY);
      return vResult;
    }
    return null;
  }

  public boolean deleteResource(String pPath) throws Exception {
    List<Map<String, Serializable>> vResources = getResources();
    // The trailing slash limits removal to the path and its descendants: deleting a/b removes a/b
    // and a/b/c but keeps a/bc.
    String vDescendantPath = pPath + "/";
    boolean vFind = false;
    for (Iterator<Map<String, Serializable>> it = vResources.iterator(); it.hasNext();) {
      Map<String, Serializable> vResource = it.next();
      String vPath = vResource.get(RESOURCE_PATH_PROPERTY).toString();
      if (vPath.equals(pPath) || vPath.startsWith(vDescendantPath)) {
        it.remove();
        vFind = true;
      }
    }
    // The list is stored again only when something was removed, so a path that is not found leaves
    // the document unchanged.
    if (vFind) {
      fDocument.setPropertyValue(RESOURCES_PROPERTY, (Serializable) vResources);
    }
    return vFind;
  }

  public ResourceStatus getResourceStatus(String pPath) throws Exception {
    Map<String, Serializable> vResource = searchResource(pPath);
    if (vResource != null) {
      Blob vResult = (Blob) vResource.get(RESOURCE_CONTENT_PROPERTY);
      if (vResult == null) {
        return ResourceStatus.FOLDER;
      }
      return ResourceStatus.FILE;
    }
    // The empty path stands for the root, which is reported as a folder even when no entry stores
    // it.
    if (pPath.equals("")) {
      return ResourceStatus.FOLDER;
    }
    return ResourceStatus.NONE;
  }

  public List<String> getResourcePaths() throws Exception {
    List<Map<String, Serializable>> vResources = getResources();
    ArrayList<String> vResult = new ArrayList<String>(vResources.size());
    for (Map<String, Serializable> vResource : vResources) {
      vResult.add(vResource.get(RESOURCE_PATH_PROPERTY).toString());
    }
    return vResult;
  }

  public List<String> getChildrenResourcePaths(String pParentPath) throws Exception {
    List<Map<String, Serializable>> vResources = getResources();
    ArrayList<String> vResult = new ArrayList<String>();
    if (pParentPath == null || pParentPath.length() == 0) {
      for (Map<String, Serializable> vResource : vResources) {
        String vPath = vResource.get(RESOURCE_PATH_PROPERTY).toString();
        // Top-level paths have no slash after their first character, so x and /x are kept while
        // x/y and /x/y are not.
        if (vPath.length() > 0 && vPath.indexOf('/', 1) < 0) {
          vResult.add(vPath);
        }
      }
    } else {
      for (Map<String, Serializable> vResource : vResources) {
        String vPath = vResource.get(RESOURCE_PATH_PROPERTY).toString();
        // Direct children have a slash right after the parent prefix and no later slash: with
        // parent a, the path a/b matches, while a/b/c and ab do not.
        if (vPath.length() > pParentPath.length() && vPath.charAt(pParentPath.length()) == '/') {
          if (vPath.startsWith(pParentPath) && vPath.indexOf('/', pParentPath.length() + 1) < 0) {
            vResult.add(vPath);
          }
        }
      }
    }
    return vResult;
  }

  protected Map<String, Serializable> searchResource(String pPath) throws PropertyException, ClientException {
    List<Map<String, Serializable>> vResources = getResources();
    return searchResource(pPath, vResources);
  }

  protected Map<String, Serializable> searchResource(String pPath, List<Map<String, Serializable>> pResources) throws PropertyException,
      ClientException {
    for (Map<String, Serializable> vResource : pResources) {
      // Matching is exact string equality; if paths repeat, the first entry in list order is
      // returned.
      if (vResource.get(RESOURCE_PATH_PROPERTY).equals(pPath)) {
        return vResource;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  protected List<Map<String, Serializable>> getResources() throws PropertyException, ClientException {
    return (List<Map<String, Serializable>>) fDocument.getPropertyValue(RESOURCES_PROPERTY);
  }

  public List<ScenariItem> getHistory() throws Exception {
    //On recupère toutes les versions du document
    List<DocumentModel> vVersions = fDocument.getCoreSession().getVersions(fDocument.getRef());
    //On ne garde que les versions dont l'origine est l'historique
    List<ScenariItem> vResult = new ArrayList<ScenariItem>();
    for (DocumentModel vVersion : vVersions) {
      // Versions with any other origin are skipped, so the result holds only history versions, in
      // the order returned by getVersions.
      if (getVersionOrigin(vVersion) == ScenariNode.VersionOrigin.history) {
        vResult.add(new ScenariItemImpl(vVersion));
      }
    }
    return vResult;
  }

  public String getModificationUser() throws Exception {
    return (String) fDocument.getPropertyValue(MODIFIER_PROPERTY);
  }

  public void copyContentFrom(ScenariItem pOtherItem) throws Exception {
    fDocument.copyContent(pOtherItem.getDocumentModel());
  }
}
