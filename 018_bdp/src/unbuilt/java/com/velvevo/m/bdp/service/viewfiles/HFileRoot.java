/*
 * Represents the root "/" of the view as a read-only folder with no date, length or content. Its
 * children come from the repository's list of workspace names, and each name that loads is wrapped
 * in an HFileWsp. Write, remove, copy, move and rename calls are all refused with 403. Equality is
 * by path, ignoring case.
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
import java.util.Date;
import java.util.List;

/**
 * Le file correspondant à la racine de la vue.
 */
public class HFileRoot implements IHFile {

  /**
   * Le Repository.
   */
  protected IHRepository fRepos = null;

  /**
   * fRepos must not be null, because hFindChilds calls it directly.
   */
  public HFileRoot(final IHRepository pRepos) {
    fRepos = pRepos;
  }

  /**
   * Retourne toujours 2 (dossier)
   */
  @Override
  public int hGetStatus() throws Exception {
    return 2;
  }

  /**
   * Toujours /
   */
  @Override
  public String hGetPath() throws Exception {
    return "/";
  }

  /**
   * Toujours null
   */
  @Override
  public Date hGetModifDate() throws Exception {
    return null;
  }

  /**
   * Toujours à 0
   */
  @Override
  public long hGetContentLength() throws Exception {
    return 0;
  }

  /**
   * Toujours null
   */
  @Override
  public IHStream hReadStream(final IHDialog pDialog) throws Exception {
    return null;
  }

  /**
   * Retourne les Workspaces (dossiers) du repository ; ceux qui ne peuvent être chargés sont écartés.
   */
  @Override
  public List hFindChilds(final IHDialog pDialog) throws Exception {
    List vList = new ArrayList();
    fRepos.hListWorkspaces(vList);
    // The index only advances when an element is replaced; after a removal the next name shifts
    // into slot i. For example, with names a, b, c where b fails: i=0 wraps a, i=1 removes b, c
    // moves to slot 1, i=1 wraps c, and the size of 2 ends the loop.
    for (int i = 0; i < vList.size();) {
      String vElem = (String) vList.get(i);
      IHWorkspace vWsp = null;
      try {
        // A failure to load is swallowed, so vWsp stays null and only that name is dropped instead
        // of the whole listing failing.
        vWsp = fRepos.hGetWorkspace(vElem, null);
      } catch (Exception e) {}
      if (vWsp != null)
        vList.set(i++, new HFileWsp(vWsp));
      else
        vList.remove(i);
    }
    return vList;
  }

  /**
   * Retourne 403
   */
  @Override
  public int hWriteStream(final InputStream pStream, final IHDialog pDialog) throws Exception {
    return 403;
  }

  /**
   * Retourne 403
   */
  @Override
  public int hRemove(final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog) throws Exception {
    return 403;
  }

  /**
   * Retourne 403
   */
  @Override
  public int hCopyFrom(final IHFile pFile, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    return 403;
  }

  /**
   * Retourne 403
   */
  @Override
  public int hMoveFrom(final IHFile pFile, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception {
    return 403;
  }

  @Override
  public int hGetLevelErrors() throws Exception {
    return 1;
  }

  @Override
  public String hGetVersion() throws Exception {
    return null;
  }

  @Override
  public boolean equals(final Object pObj) {
    try {
      // Any IHFile whose path is "/" counts as equal to the root; if reading a path throws, the
      // result is false.
      return ((pObj instanceof IHFile) && ((IHFile) pObj).hGetPath().equalsIgnoreCase(hGetPath()));
    } catch (Exception e) {
      return false;
    }
   }

  @Override
  public String hGetName() throws Exception {
    // The root has no path segment, so its name is empty.
    return "";
  }

  @Override
  public int hChangeCasse(final String pNewName, final WResultatCopyMoveDel pChildErrors, final IHDialog pDialog) throws Exception {
    return 403;
  }

  @Override
  public IHItemType hGetItemType() {
    return null;
  }

  @Override
  public String hGetUriRes() {
    return null;
  }

  @Override
  public IHItemDefVers hGetItemDefVers() {
    return  null;
  }

}
