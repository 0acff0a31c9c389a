/*
 * Base class for nodes of a read-only source tree built over workspaces. It answers the
 * access-rights and find-URI-by-id aspects itself and the workspace aspect with its fWsp. Its
 * defaults refuse writes: create, remove and output calls return false or null.
 */
package com.velvevo.m.bdp.source;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class WSourceBdp extends SrcNodeLnkBase implements Cloneable, IAccessRightsAspect, IFindUriByIdAspect {

  protected IHWorkspace fWsp = null;

  /**
   * Root and items hand this same object to the children they create.
   */
  protected XSourceBdpParams fParams = null;
  
  public WSourceBdp(XSourceBdpParams pParams){
    fParams = pParams;
  }
  
  @Override
  public Object getAspect(ISrcAspectDef pType) throws Exception {
    if (pType == IAccessRightsAspect.TYPE) {
      return this;
    } else if (pType == IFindUriByIdAspect.TYPE) {
      return this;
    } else if (pType == IWspSrc.WORKSPACE_ASPECT_TYPE) {
      // May be null: the root never sets fWsp.
      return fWsp;
    }
    return super.getAspect(pType);
  }
  
  public boolean createAsFolder() throws Exception {
    return false;
  }

  public boolean createAsFile() throws Exception {
    return false;
  }

  public OutputStream newOutputStream(boolean pKeepCurrentContent) throws Exception {
    return null;
  }

  public boolean removeSrc() throws Exception {
    return false;
  }
  
  public InputStream newInputStream(boolean pCache) throws Exception {
    return null;
  }
  
  public int getRights() throws Exception {
    return 3;
  }


  public String findUriById(String pId) throws Exception {
    // Delegates up the tree; the parent must implement IFindUriByIdAspect or the cast fails.
    return ((IFindUriByIdAspect) fParent).findUriById(pId);
  }

  public long getLastModifWithChildren() throws Exception {
    return 0;
  }
  
  public int getContentSize() throws Exception {
    return 0;
  }

  public int getContentStatus() throws Exception {
    return 0;
  }

}
