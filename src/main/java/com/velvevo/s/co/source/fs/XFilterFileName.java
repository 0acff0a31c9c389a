/*
 * Adapts a source-name filter to java.io.FilenameFilter so file listings can use it. It passes the
 * owning element rather than the directory, and treats any filter exception as a rejected name
 * after publishing it to the log.
 */
package com.velvevo.s.co.source.fs;

import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FilenameFilter;

public class XFilterFileName implements FilenameFilter {

  private IHSourceFilterName fFilter = null;
  private IHSourceElem fParent = null;

  public XFilterFileName(IHSourceElem pParent, IHSourceFilterName pFilter) {
    super();
    fFilter = pFilter;
    fParent = pParent;
  }

  @Override
  public final boolean accept(File pDir, String pName) {
    try {
      return fFilter.hIsAccepted(fParent, pName);
    } catch (Exception e) {
      HLogMgr.hPublishException(e);
      return false;
    }
  }

}
