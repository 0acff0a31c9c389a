/*
 * Models the top of a repository as a folder with path "/", an empty name and status 2. Its
 * children are built from the repository's workspaces. Content reads return null or zero, and
 * every write, remove, copy, move or case change answers 403. The only stored state is the
 * repository passed to the constructor, which hFindChilds queries on each call.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.item.IHRepository;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HFileRoot implements IHFile {

  /**
   * Queried on every hFindChilds call, with no workspace kept here between calls.
   */
  protected IHRepository fRepos = null;

  public HFileRoot(IHRepository pRepos) {
    super();
    fRepos = pRepos;
  }

  // //////////////////////////////////////////////////////
  //
  // Propriétés
  //
  // //////////////////////////////////////////////////////

  public int hGetStatus() throws Exception {
    // 2 is the status that hCopyFrom and xCopyChildRes treat as a folder.
    return 2;
  }

  public String hGetPath() throws Exception {
    return "/";
  }

  public java.util.Date hGetModifDate() throws Exception {
    return null;
  }

  public long hGetContentLength() throws Exception {
    return 0;
  }

  public IHStream hReadStream(IHDialog pDialog) throws Exception {
    return null;
  }

  @SuppressWarnings("rawtypes")
  public List hFindChilds(IHDialog pDialog) throws Exception {
    // The list starts as workspace names from hListWorkspaces and is rewritten in place into
    // HFileWsp entries.
    List lListe = new ArrayList();
    fRepos.hListWorkspaces(lListe);
    // i advances only after a replacement, because remove shifts the next name into slot i. For
    // [a, b, c] where b fails, a is replaced at 0, b is removed, and c moves to 1 and is replaced,
    // leaving two entries.
    for(int i=0; i<lListe.size();) {
      String lWspName = (String) lListe.get(i);
      IHWorkspace lWsp = null;
      try {
        // A lookup that throws is treated like one that returns null, and that name is dropped.
        lWsp = fRepos.hGetWorkspace(lWspName, true);
      } catch(Exception e) {}
      if(lWsp != null) {
        lListe.set(i, new HFileWsp(lWsp));
        i++;
      } else {
        lListe.remove(i);
      }
    }
    return lListe;
  }

  // //////////////////////////////////////////////////////
  //
  // Actions
  //
  // //////////////////////////////////////////////////////

  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception {
    return 403;
  }

  public int hRemove(WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    return 403;
  }

  public int hCopyFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pTransformer) throws Exception {
    return 403;
  }
  public int hMoveFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pTransformer) throws Exception {
    return 403;
  }

  // //////////////////////////////////////////////////////
  //
  // Divers
  //
  // //////////////////////////////////////////////////////

  public int hGetLevelErrors() throws Exception {
   return 1;
  }

  public String hGetVersion() throws Exception {
    return null;
  }

  /** Override de Object.equals() --> compare avec le chemin */
  public boolean equals(Object pObj) {
   try {
     // Only the path is compared, so any IHFile whose path is "/" equals the root.
     return pObj instanceof IHFile && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
   } catch (Exception e) {
     return false;
   }
  }
  public String hGetName() throws Exception {
   // The name is empty even though the path is "/".
   return "";
  }
  public int hChangeCasse (String pNewName, WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    // Case change answers 403 here, where HFileConflict and HFileItemUnknown answer 409.
    return 403;
  }

  public IHItemType hGetItemType() {
    return null;
  }

  public String hGetUriRes() {
    return null;
  }

  public IHItemDefVers hGetItemDefVers() {
    return null;
  }
}
