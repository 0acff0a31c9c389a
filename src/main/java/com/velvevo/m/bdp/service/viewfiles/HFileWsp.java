/*
 * Represents a whole workspace as a read-only root folder: it always reports status 2, and its
 * path is a slash followed by the workspace code. Its children are the spaces the workspace lists
 * for a null parent, each wrapped as an HFileSpace. Writes, removals, copies, moves and case
 * changes all answer 403, so changes must go through the space nodes.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class HFileWsp implements IHFile{
  
  protected IHWorkspace fWsp = null;
  
  public HFileWsp(IHWorkspace wsp){
    fWsp = wsp;
  }
  
  public int hGetStatus() throws Exception{
    // Returns 2 without checking the workspace, the same value HFileSpace uses for a declared
    // space.
    return 2;
  }
  
  public String hGetPath() throws Exception{
    return "/".concat(fWsp.hGetCodeWorkspace());
  }
  
  public Date hGetModifDate() throws Exception {
    return null;
  }

  public long hGetContentLength() throws Exception {
    return 0;
  }

  public IHStream hReadStream(IHDialog aDialog) throws Exception {
    return null;
  }
  
  public List hFindChilds(IHDialog aDialog) throws Exception {
    // Unlike HFileSpace, this lists spaces but no items, and each one is marked as existing
    // without being checked.
    List lFiles = new ArrayList();
    fWsp.hListSpaces(lFiles, (String)null, null);
    for(int alChilds = 0; alChilds < lFiles.size(); alChilds++){
      String lSpace = (String) lFiles.get(alChilds); 
      lFiles.set(alChilds, new HFileSpace(fWsp, lSpace, 2));
    }
    return lFiles;
  }

  public int hWriteStream(InputStream aInput, IHDialog aDialog) throws Exception{
    return HttpServletResponse.SC_FORBIDDEN;
  }

  public int hRemove(WResultatCopyMoveDel aResultat, IHDialog aDialog) throws Exception{
    return HttpServletResponse.SC_FORBIDDEN;
  }

  public int hCopyFrom(IHFile aResource, WResultatCopyMoveDel aResultat, IHDialog aDialog, IHRenamingPlan aRenamingPlan) throws Exception {
    return HttpServletResponse.SC_FORBIDDEN;
  }
  
  // MOVE
  public int hMoveFrom(IHFile aResource, WResultatCopyMoveDel aResultat, IHDialog aDialog, IHRenamingPlan aRenamingPlan) throws Exception {
    return HttpServletResponse.SC_FORBIDDEN;
  }
  
  public int hGetLevelErrors() throws Exception{
    return 1;
  }
  
  public String hGetVersion() throws Exception{
    return null;
  }
  
  public boolean equals(Object ahFile){
    // Uses the same rule as HFileSpace.equals, so a workspace node and a space node compare by
    // their paths, ignoring case.
    try {
      return (ahFile instanceof IHFile)?((IHFile)ahFile).hGetPath().equalsIgnoreCase(this.hGetPath()):false;
    } catch (Exception e) {
      return false;
    }
  }
  
  public String hGetName() throws Exception{
    // The name is the bare workspace code, matching the last segment of hGetPath.
    return fWsp.hGetCodeWorkspace();
  }
  
  public int hChangeCasse(String aNouveauNom, WResultatCopyMoveDel aResultat, IHDialog aDialog)throws Exception {
    return HttpServletResponse.SC_FORBIDDEN;
  }
  
  public IHItemDefVers hGetItemDefVers(){
    return null;
  }

  public IHItemType hGetItemType(){
    return null;
  }
  
  public String hGetUriRes()
  {
    return null;
  }
}
