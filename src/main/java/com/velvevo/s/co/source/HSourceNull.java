/*
 * Stands for a missing source: lookups answer with the IHSource.NULL object, content getters with
 * Java null, and counts, status and flags with 0, -1 or false, so nothing is read, written,
 * created or removed.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class HSourceNull extends HSource {
  @Override
  public IHSource hFindRootSource(String pPath) throws Exception {
    // Returns the shared null object rather than Java null, so the caller can still call methods
    // on the result.
    return IHSource.NULL;
  }

  @Override
  public IHSource hFindSource(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public IHSource hFindSourceFromFile(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public int hListSourceChilds(List pList) throws Exception {
    // The list is left untouched and 0 is reported, so a walk such as HZipper's finds no children
    // here.
    return 0;
  }

  @Override
  public IHSourceElem hFindElemByPath(String pPath) throws Exception {
    return IHSource.NULL;
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStream() throws Exception {
    return null;
  }

  @Override
  public OutputStream hGetOutputStreamAppend() throws Exception {
    return null;
  }

  @Override
  public List hGetNameChilds(int postOrder, IHSourceFilterName filter) throws Exception {
    return null;
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    return -1L;
  }

  @Override
  public int hGetSize() throws Exception {
    return 0;
  }

  @Override
  public int hGetStatus() throws Exception {
    // -1 is neither 1 nor 2, so HSourceElemWrapperRights.hRemove returns false and HZipper writes
    // no entry for this source.
    return -1;
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    return null;
  }

  @Override
  public String hGetUrlHttpFormat() throws Exception {
    return null;
  }

  @Override
  public boolean hNewFile() throws Exception {
    return false;
  }

  @Override
  public boolean hNewFolder() throws Exception {
    return false;
  }

  @Override
  public boolean hRemove() throws Exception {
    return false;
  }

  @Override
  public IHStream hTransform(HTransformParams pParam) throws Exception {
    return null;
  }

  @Override
  public int hGetRights() throws Exception {
    // Only bit 0x80 is reported, so a rights wrapper over this source reports at most 0x80 from
    // hGetRights.
    return 128;
  }
}
