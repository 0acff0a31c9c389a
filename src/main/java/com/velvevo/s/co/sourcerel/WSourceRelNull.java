/*
 * Placeholder relative source with no content: streams, URL formats, transform results and the
 * child name list are null, size and last change are 0, creation and removal report false, and
 * every child lookup yields IWSourceRel.NULL.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WSourceRelNull extends WSourceRel{
  
  protected IWSourceRel wGetChild(String aChildName) throws Exception {
    return IWSourceRel.NULL;
  }

  protected String wGetName() {
    // With an empty name, wInit under a parent produces the parent's URI followed by "/".
    return "";
  }

  public InputStream hGetInputStream() throws Exception {
    return null;
  }

  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  public int hGetRights() throws Exception {
    return 128;
  }

  public int hGetSize() throws Exception {
    return 0;
  }

  public int hGetStatus() throws Exception {
    // This status is neither 1 nor 2, so ServerMultiSources would keep such an element only as a
    // fallback.
    return -1;
  }

  public IHStream hTransform(HTransformParams aParams) throws Exception {
    return null;
  }

  public List hGetNameChilds(int aTimeOut, IHSourceFilterName aFilter) throws Exception {
    // Null rather than an empty list, so hListSourceChilds reports -1 for this source.
    return null;
  }

  public String hGetUrlFileFormat() throws Exception {
    return null;
  }

  public String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  public boolean hNewFile() throws Exception {
    return false;
  }

  public boolean hNewFolder() throws Exception {
    return false;
  }

  public boolean hRemove() throws Exception {
    return false;
  }

  public long hGetLastModifWithChilds() throws Exception {
    return 0;
  }
  
}
