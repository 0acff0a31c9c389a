/*
 * Wraps an IHSourceElem with a bit mask of allowed operations. Each gated method tests its bit in
 * fRights and either forwards the call to the wrapped element or throws WNotAllowedException. Bit
 * 1 gates the input stream, URL formats, object reading and transforms. Bit 2 gates readers,
 * streams and child names, and bit 4 gates every output stream, writer and object write. Bits 0x20
 * and 0x40 gate file and folder creation, 0x80 gates content type, dates, size and status, and
 * bits 8 and 0x10 gate removal depending on status. The wrapped element still applies its own
 * rules, and hGetRights and hIsAllowed combine both sides.
 */
package com.velvevo.s.co.source;

import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

public class HSourceElemWrapperRights implements IHSourceElem {

  /**
   * Element that every permitted call is forwarded to; it is not checked for null, so a null
   * element fails on the first call of any method, equals and toString included.
   */
  protected IHSourceElem fSource = null;
  /** Bit mask of the operations allowed on the wrapped element. */
  protected int fRights = 255;

  public HSourceElemWrapperRights(IHSourceElem pElem, int pRights){
    fSource = pElem;
    // The mask is stored as given with no validation: 0 makes every gated method throw, and bits
    // above 0x80 only matter to hGetRights and hIsAllowed.
    fRights = pRights;
  }

  /**
   * Equality and hash code come from the wrapped element alone, so the mask plays no part in them.
   */
  public boolean equals(Object pOther){
    return fSource.equals(pOther);
  }

  public int hashCode(){
    return fSource.hashCode();
  }

  @Override
  public String hGetContentType() throws Exception {
    // Bit 0x80 guards the descriptive calls: content type here, and also last modification, size
    // and status.
    if((fRights & 0x80) != 0){
      return fSource.hGetContentType();
    }
    throw new WNotAllowedException();
  }

  @Override
  public InputStream hGetInputStream() throws Exception {
    if((fRights & 1) != 0){
      return fSource.hGetInputStream();
    }
    throw new WNotAllowedException();
  }

  @Override
  public long hGetLastModif() throws Exception {
    if((fRights & 0x80) != 0){
      return fSource.hGetLastModif();
    }
    throw new WNotAllowedException();
  }

  @Override
  public long hGetLastModifWithChilds() throws Exception {
    // Unlike the other gated methods this one goes through hIsAllowed, so it needs both 0x80 and 2
    // in this mask (0x82) and the wrapped element's own consent; with fRights 0x80 it throws
    // without asking the element.
    if(hIsAllowed(0x80 | 2)){
      return fSource.hGetLastModifWithChilds();
    }
    throw new WNotAllowedException();
  }

  @Override
  public List hGetNameChilds(int postOrder, IHSourceFilterName filter) throws Exception {
    if((fRights & 2) != 0){
      return fSource.hGetNameChilds(postOrder, filter);
    }
    throw new WNotAllowedException();
  }

  @Override
  public OutputStream hGetOutputStream() throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetOutputStream();
    }
    throw new WNotAllowedException();
  }

  @Override
  public OutputStream hGetOutputStreamAppend() throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetOutputStreamAppend();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Reader hGetReader() throws Exception {
    // Bit 2 covers character and stream reads, while bit 1 covers the byte input stream; the two
    // are independent, so a mask of 2 alone allows hGetReader but not hGetInputStream.
    if((fRights & 2) != 0){
      return fSource.hGetReader();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Reader hGetReader(String pEncoding) throws Exception {
    if((fRights & 2) != 0){
      return fSource.hGetReader(pEncoding);
    }
    throw new WNotAllowedException();
  }

  @Override
  public IHStream hGetStream() throws Exception {
    if((fRights & 2) != 0){
      return fSource.hGetStream();
    }
    throw new WNotAllowedException();
  }

  @Override
  public int hGetRights() throws Exception {
    // Reports the intersection of both masks, so fRights 0x83 over an element reporting 0x07 gives
    // 0x03; it is not gated, so it answers even with a mask of 0.
    return fRights & fSource.hGetRights();
  }

  @Override
  public int hGetSize() throws Exception {
    if((fRights & 0x80) != 0){
      return fSource.hGetSize();
    }
    throw new WNotAllowedException();
  }

  @Override
  public int hGetStatus() throws Exception {
    if((fRights & 0x80) != 0){
      return fSource.hGetStatus();
    }
    throw new WNotAllowedException();
  }

  @Override
  public String hGetUrlFileFormat() throws Exception {
    if((fRights & 1) != 0){
      return fSource.hGetUrlFileFormat();
    }
    throw new WNotAllowedException();
  }

  @Override
  public String hGetUrlHttpFormat() throws Exception {
    if((fRights & 1) != 0){
      return fSource.hGetUrlHttpFormat();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Writer hGetWriter() throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetWriter();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Writer hGetWriterAppend() throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetWriterAppend();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Writer hGetWriter(String pEncoding) throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetWriter(pEncoding);
    }
    throw new WNotAllowedException();
  }

  @Override
  public Writer hGetWriterAppend(String pEncoding) throws Exception {
    if((fRights & 4) != 0){
      return fSource.hGetWriterAppend(pEncoding);
    }
    throw new WNotAllowedException();
  }

  /**
   * @see com.velvevo.s.co.source.IHSourceElem#hIsAllowed(int)
   */
  @Override
  public boolean hIsAllowed(int pRights) throws Exception {
    // True only when every requested bit is in this mask and the element agrees; the &&
    // short-circuits, so the element is not asked once a bit is missing, and pRights 0 defers
    // entirely to the element.
    return ((fRights & pRights) == pRights) && fSource.hIsAllowed(pRights);
  }

  @Override
  public boolean hNewFile() throws Exception {
    if((fRights & 0x20) != 0){
      return fSource.hNewFile();
    }
    throw new WNotAllowedException();
  }

  @Override
  public boolean hNewFolder() throws Exception {
    if((fRights & 0x40) != 0){
      return fSource.hNewFolder();
    }
    throw new WNotAllowedException();
  }

  @Override
  public Object hReadObject() throws Exception {
    if((fRights & 1) != 0){
      return fSource.hReadObject();
    }
    throw new WNotAllowedException();
  }

  @Override
  public boolean hRemove() throws Exception {
    // Status is read straight from the element, so removal does not need 0x80. Status 1 needs bit
    // 8 and status 2 needs 0x10; any other status returns false without consulting the mask, so
    // even a mask of 0 gets false there rather than an exception.
    switch(fSource.hGetStatus()){
      case 1:
        if((fRights & 8) != 0){
          return fSource.hRemove();
        }
        throw new WNotAllowedException();
      case 2:
        if((fRights & 0x10) != 0){
          return fSource.hRemove();
        }
        throw new WNotAllowedException();
      default :
        return false;
    }
  }

  @Override
  public IHStream hTransform(HTransformParams pParam) throws Exception {
    // Transforming counts as a read and needs bit 1, like hGetInputStream.
    if((fRights & 1) != 0){
      return fSource.hTransform(pParam);
    }
    throw new WNotAllowedException();
  }

  @Override
  public void hWriteObject(Object pObject) throws Exception {
    if((fRights & 4) != 0){
      fSource.hWriteObject(pObject);
    } else throw new WNotAllowedException();
  }

  public String toString(){
    return fSource.toString();
  }
}
