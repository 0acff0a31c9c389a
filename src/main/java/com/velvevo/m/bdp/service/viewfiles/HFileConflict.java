/*
 * Stands in for a path that cannot be served. It holds only the URI given to its constructor and
 * answers every IHFile call with fixed values. Reads report no date, zero length, no stream and no
 * children. Write and remove return 403, while copy, move and case change return 409. Equality and
 * the name both come from the held URI.
 */
package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.List;

public class HFileConflict implements IHFile {

  protected String fUri = null;

  public HFileConflict(String pUri) {
   super();
   fUri = pUri;
  }

  // //////////////////////////////////////////////////////
  //
  // Propriétés
  //
  // //////////////////////////////////////////////////////

  public int hGetStatus() throws Exception {
   // -2 sets this entry apart from HFileItemUnknown (-1) and HFileRoot (2), so a copy that takes
   // it as source falls through to 403.
   return -2;
  }

  public String hGetPath() throws Exception {
   return fUri;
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
   return null;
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
   // Copy, move and case change answer 409 here, where write and remove answer 403.
   return 409;
  }
  public int hMoveFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pTransformer) throws Exception {
    return 409;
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
    // Equal when the other object is an IHFile whose path matches ignoring case, so "/A/b" equals
    // "/a/B". An exception from reading either path, including a null path on the other side,
    // gives false.
    try {
      return pObj instanceof IHFile && ((IHFile)pObj).hGetPath().equalsIgnoreCase(hGetPath());
    } catch (Exception e) {
      return false;
    }
  }

  public String hGetName() throws Exception {
   // The name is the text after the last slash: "/a/b/c.txt" gives "c.txt", "abc" has no slash and
   // comes back whole, and "/a/" gives "".
   int lPos = fUri.lastIndexOf('/');
   return (lPos >= 0) ? fUri.substring(lPos+1) : fUri;
  }
  public int hChangeCasse (String pNewName, WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception {
    return 409;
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
