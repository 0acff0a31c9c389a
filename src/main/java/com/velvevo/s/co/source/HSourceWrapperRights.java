/*
 * Extends the element rights wrapper to whole sources. Lookups and child listings need bit 2 and
 * return their results wrapped again with the same mask, so every source or element reached
 * through this one carries the same limits. Copy and move into this source need bit 4, and random
 * file and folder creation need 0x20 and 0x40. Name, URI, alias, update state, refresh and XML
 * resolution calls pass straight through with no check. The inherited fSource is cast to IHSource
 * on each call, which holds because the only constructor takes an IHSource.
 */
package com.velvevo.s.co.source;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HSourceWrapperRights extends HSourceElemWrapperRights implements IHSource {
  public HSourceWrapperRights(IHSource pSource, int pRights){
    super(pSource, pRights);
  }

  public IHSource hClone() throws Exception {
    // The clone is wrapped with the same mask, so cloning cannot widen rights; no bit is needed to
    // clone.
    return new HSourceWrapperRights(((IHSource)fSource).hClone(), fRights);
  }

  public void hCopyFrom(IHSource pFrom) throws Exception {
    // Only this destination's bit 4 is checked; pFrom is passed on as given.
    if ((fRights & 4) != 0) {
      ((IHSource)fSource).hCopyFrom(pFrom);
    } else throw new WNotAllowedException();
  }

  public IHSourceElem hFindElemByPath(String pPath) throws Exception {
    if ((fRights & 2) != 0) {
      // Whatever the source returns, a miss included, is wrapped with this mask.
      return new HSourceElemWrapperRights(((IHSource)fSource).hFindElemByPath(pPath), fRights);
    } else throw new WNotAllowedException();
  }

  public IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception {
    if ((fRights & 2) != 0) {
      return new HSourceElemWrapperRights(((IHSource)fSource).hFindElemByPathFromFile(pPath), fRights);
    } else throw new WNotAllowedException();
  }

  public IHSourceElem hFindElemByUri(String pUri) throws Exception {
    if ((fRights & 2) != 0) {
      return new HSourceElemWrapperRights(((IHSource)fSource).hFindElemByUri(pUri), fRights);
    } else throw new WNotAllowedException();
  }

  public IHSource hFindRootSource(String pPath) throws Exception {
    if ((fRights & 2) != 0) {
      return new HSourceWrapperRights(((IHSource)fSource).hFindRootSource(pPath), fRights);
    } else throw new WNotAllowedException();
  }

  public IHSource hFindSource(String pPath) throws Exception {
    if ((fRights & 2) != 0) {
      return new HSourceWrapperRights(((IHSource)fSource).hFindSource(pPath), fRights);
    } else throw new WNotAllowedException();
  }

  public IHSource hFindSourceFromFile(String pPath) throws Exception {
    if ((fRights & 2) != 0) {
      return new HSourceWrapperRights(((IHSource)fSource).hFindSourceFromFile(pPath), fRights);
    } else throw new WNotAllowedException();
  }

  public IHAliasResolver hGetAliasResolver() {
    // These pass-through calls work even with a mask of 0.
    return(((IHSource)fSource).hGetAliasResolver());
  }

  public String hGetName() {
    return(((IHSource)fSource).hGetName());
  }

  public IHStockSpace hGetStockSpace() {
    return(((IHSource)fSource).hGetStockSpace());
  }

  public String hGetSystemId() {
    return(((IHSource)fSource).hGetSystemId());
  }

  public String hGetUri() {
    return(((IHSource)fSource).hGetUri());
  }

  public int hIsUpdated() throws Exception {
    return(((IHSource)fSource).hIsUpdated());
  }

  public int hListSourceChilds(List pList) throws Exception {
    if ((fRights & 2) != 0) {
      // Entries already in pList stay as they are; only the ones the source appends are wrapped.
      // With 2 entries before and 3 appended, indices 2 to 4 are replaced by wrappers, and the
      // count returned is the source's own value.
      int toUpdate = pList.size();
      int size = ((IHSource)fSource).hListSourceChilds(pList);
      // Wrap only the children appended by this call
      for(int i = toUpdate; i < pList.size(); i++){
        // Each appended entry must be an IHSource, or the cast throws ClassCastException.
        pList.set(i,new HSourceWrapperRights((IHSource)pList.get(i),fRights));
      }
      return size;
    } else throw new WNotAllowedException();
  }

  public int hListSourceChilds(List pList, IHSourceFilter pFilter) throws Exception {
    if ((fRights & 2) != 0) {
      int toUpdate = pList.size();
      int size = ((IHSource)fSource).hListSourceChilds(pList, pFilter);
      for(int i = toUpdate; i < pList.size(); i++){
        pList.set(i,new HSourceWrapperRights((IHSource)pList.get(i),fRights));
      }
      return size;
    } else throw new WNotAllowedException();
  }

  public void hMoveFrom(IHSource pFrom) throws Exception {
    if ((fRights & 4) != 0) {
      ((IHSource)fSource).hMoveFrom(pFrom);
    } else throw new WNotAllowedException();
  }

  public String hNewRandomFile(String pPrefix, String pSuffix) throws Exception {
    if ((fRights & 0x20) != 0) {
      return(((IHSource)fSource).hNewRandomFile(pPrefix, pSuffix));
    }
    throw new WNotAllowedException();
  }

  public String hNewRandomFolder(String pPrefix) throws Exception {
    if ((fRights & 0x40) != 0) {
      return(((IHSource)fSource).hNewRandomFolder(pPrefix));
    }
    throw new WNotAllowedException();
  }

  public void hRefresh() throws Exception {
    ((IHSource)fSource).hRefresh();
  }

  public void hSetAliasResolver(IHAliasResolver pResolver) {
    ((IHSource)fSource).hSetAliasResolver(pResolver);
  }

  public void hSetUsed() throws Exception {
    ((IHSource)fSource).hSetUsed();
  }

  /**
   * XML resolution is forwarded without any mask check.
   */
  public Source resolve(String pHref, String pBase) throws TransformerException {
    return(((IHSource)fSource).resolve(pHref, pBase));
  }

  public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
    return(((IHSource)fSource).resolveEntity(pPublicId, pSystemId));
  }
}
