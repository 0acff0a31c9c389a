/*
 * Folder element that lists one spul's resources under their aliases, and reports a modification
 * stamp derived from the resources' dates.
 */
package com.velvevo.m.bdp.module.viewspul;

import com.velvevo.s.co.source.HSourceElemFolder;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XSourceFolderRes extends HSourceElemFolder {
  
  XItemSpul fSpul     = null;

  public XSourceFolderRes(XItemSpul pItemSpul) {
    super();
    fSpul = pItemSpul;
  }

  public final List hGetNameChilds(int pIdStatus, IHSourceFilterName pFilterName) throws Exception {
    List listRes = fSpul.fListRes;
    if (listRes == null) return Collections.EMPTY_LIST;
    List listNames = new ArrayList(listRes.size());
    // Status 0 skips the status check. Any other status opens each accepted resource's source
    // element and keeps only those whose status is equal to it.
    if (pIdStatus == 0) {
      for (int i = 0; i < listRes.size(); i++) {
        XItemRes item = (XItemRes) listRes.get(i);
        if(pFilterName==null || pFilterName.hIsAccepted(this, item.fCodeAlias)) {
          listNames.add(item.fCodeAlias);
        }
      }
    } else {
      for (int i = 0; i < listRes.size(); i++) {
        XItemRes item = (XItemRes) listRes.get(i);
        if(pFilterName==null || pFilterName.hIsAccepted(this, item.fCodeAlias)) {
          IHSourceElem elem = item.hGetSourceServer().hFindElemByUri(null);
          if (elem.hGetStatus() == pIdStatus) {
            listNames.add(item.fCodeAlias);
          }
        }
      }
    }
    return listNames;
  }
  
  public long hGetLastModifWithChilds() throws Exception {
    List listRes = fSpul.fListRes;
    // With no resources the stamp is 0.
    if (listRes == null) return 0;
    long modif = 0;
    for (int i = 0; i < listRes.size(); i++) {
      modif = Math.max(modif, ((XItemRes) listRes.get(i)).fItem.fModifDt.getTime());
    }
    // The resource count is added to the latest date, so the value also shifts when the number of
    // resources changes. For example, a latest date of 1000 with 3 resources gives 1003.
    return modif + listRes.size();
  }
}
