/*
 * Exposes an element of a backend source server, found at a backend URI, as a relative source by
 * forwarding every element property to the element that hRefresh fetched. Children are new front
 * ends over the child's backend URI, attached under this one. wInit has to run before any
 * forwarded call, because it performs the first fetch and fSourceElem is null until then.
 */
package com.velvevo.s.co.sourcerel;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceElem;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.IHSourceServer;
import com.velvevo.s.co.source.IHStockSpace;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 
 * Cette classe dérivée de WSourceRel permet la sécurisation d'accès à
 * un backend par exemple.
 */
public class WSourceRelFrontEnd extends WSourceRel{
  
  /**
   * Backend servant de support
   */
  protected IHSourceServer fBackEnd = null;
  /** Uri sur le backend */
  protected String fBackEndUri = null;
  /** Elément de source */
  protected IHSourceElem fSourceElem = null;
  
  public WSourceRelFrontEnd(IHSourceServer aBackEnd, String aBackEndUri){
    fBackEnd = aBackEnd;
    fBackEndUri = aBackEndUri;
  }

  public WSourceRelFrontEnd(IHSourceServer aBackEnd, String aBackEndUri, IHAliasResolver aAliasResolver){
    super(aAliasResolver);
    fBackEnd = aBackEnd;
    fBackEndUri = aBackEndUri;
  }

  // Toutes les propriétés de la source elem.
  public InputStream hGetInputStream() throws Exception{
    // Each forwarder below uses whatever element the latest hRefresh stored.
    return fSourceElem.hGetInputStream();
  }
  public OutputStream hGetOutputStream() throws Exception {
    return fSourceElem.hGetOutputStream();
  }
  public OutputStream hGetOutputStreamAppend() throws Exception {
    return fSourceElem.hGetOutputStreamAppend();
  }
  public int hGetRights() throws Exception {
    return fSourceElem.hGetRights();
  }
  public List hGetNameChilds(int aTimeOut, IHSourceFilterName aFilter) throws Exception {
    return fSourceElem.hGetNameChilds(aTimeOut, aFilter);
  }
  public long hGetLastModifWithChilds() throws Exception{
    return fSourceElem.hGetLastModifWithChilds();
  }
  public int hGetSize() throws Exception {
    return fSourceElem.hGetSize();
  }
  public int hGetStatus() throws Exception {
    return fSourceElem.hGetStatus();
  }
  public String hGetUrlFileFormat() throws Exception {
    return fSourceElem.hGetUrlFileFormat();
  }
  public String hGetUrlHttpFormat() throws Exception {
    return fSourceElem.hGetUrlHttpFormat();
  }
  public boolean hNewFile() throws Exception {
    return fSourceElem.hNewFile();
  }
  public boolean hNewFolder() throws Exception {
    return fSourceElem.hNewFolder();
  }
  public boolean hRemove() throws Exception {
    return fSourceElem.hRemove();
  }
  public IHStream hTransform(HTransformParams aParams) throws Exception {
    return fSourceElem.hTransform(aParams);
  }

  public void hRefresh() throws Exception {
    // Replaces the cached element as a whole, so later property calls see what the backend returns
    // for this URI now.
    fSourceElem = fBackEnd.hFindElemByUri(fBackEndUri);
  }

  protected IWSourceRel wGetChild(String aChildName) throws Exception {
    // The child's backend URI is this one plus "/" plus the name, e.g. "/docs" and "img" give
    // "/docs/img". wInit then gives the child this source's stock space, makes this its parent and
    // fetches its element. The child is built with the two-argument constructor, so it carries no
    // alias resolver.
    return new WSourceRelFrontEnd(fBackEnd, new StringBuffer(fBackEndUri.length()+1+aChildName.length()).append(fBackEndUri).append('/').append(aChildName).toString()).wInit(fStockSpace, this);
  }
  
  protected String wGetName() {
    // Takes the last segment of the backend URI: "/docs/img" gives "img", a URI without '/' is
    // returned whole, and one ending in '/' gives "".
    int pos = fBackEndUri.lastIndexOf('/');
    if (pos >= 0) return fBackEndUri.substring(pos+1);
    else return fBackEndUri;
  }

  public IWSourceRel wInit(IHStockSpace aStockSpace, IWSourceRel aParent) throws Exception {
    // Sets stock space, parent and URI first, then loads the backend element so the forwarders
    // have something to delegate to.
    super.wInit(aStockSpace,aParent);
    hRefresh();
    return this;
  }
}
