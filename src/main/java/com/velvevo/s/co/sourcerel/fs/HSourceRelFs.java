/*
 * Exposes one file-system element as a relative source that the surrounding source tree can
 * navigate. Each instance wraps a WSourceElemFs and a logical name. Children are built on demand
 * from the parent element plus a child name; they inherit the alias resolver and are initialised
 * against the same stock space with this instance as parent. Nearly all I/O, metadata, creation
 * and removal calls are passed straight to the wrapped element.
 */
package com.velvevo.s.co.sourcerel.fs;

import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSourceFilterName;
import com.velvevo.s.co.source.fs.WSourceElemFs;
import com.velvevo.s.co.sourcerel.IWSourceRel;
import com.velvevo.s.co.sourcerel.WSourceRel;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;

/**
 * Permet de créer un système de communication avec le file système a virtualiser par des sources.
 * On renseigne comme paramètre du système un objet qui indique le chemin physique dans le file
 * system. On doit aussi renseigner un résolver pour résoudre les alias.
 * 
 */
public class HSourceRelFs extends WSourceRel {

  /**
   * Element d'acces au file system.
   */
  protected WSourceElemFs fElem = null;
  /**
   * Nom logique de la source.
   */
  protected String        fName = null;

  /**
   * Leaves fElem and fName null; they must be filled before any delegating method runs, since
   * those methods dereference fElem.
   */
  HSourceRelFs () {
  }

  public HSourceRelFs (String pPhysicalPath, IHAliasResolver pAlias) {
    super (pAlias);
    fElem = new WSourceElemFs (pPhysicalPath);
    // The logical name defaults to the name reported by the wrapped element.
    fName = fElem.getName ();
  }

  public HSourceRelFs (String pPhysicalPath, String pLogicalName, IHAliasResolver pAlias) {
    super (pAlias);
    fElem = new WSourceElemFs (pPhysicalPath);
    fName = pLogicalName;
  }

  /**
   * Wraps an element that is already built, as wGetChild and the system root do.
   */
  protected HSourceRelFs (String pName, WSourceElemFs pElem, IHAliasResolver pAlias) {
    super (pAlias);
    fName = pName;
    fElem = pElem;
  }

  @Override
  protected IWSourceRel wGetChild (String pChildName) throws Exception {
    // The child element is created from this element and the child name, and wInit links it to the
    // same stock space with this source as parent.
    return new HSourceRelFs (pChildName, new WSourceElemFs (fElem, pChildName), fAliasResolver).wInit (fStockSpace, this);
  }

  @Override
  protected String wGetName () {
    return fName;
  }

  @Override
  public int hListSourceChilds (List pListToAppend) throws Exception {
    // The result is only ever 0 or -1: children are appended to the caller's list but not counted,
    // and -1 reports a negative element status. For example, status -1 with a null name list still
    // yields -1 and leaves the list unchanged.
    int vRes = 0;
    String[] vChildsNames = fElem.list ();
    // A null name list is treated like an empty one.
    if (vChildsNames != null) {
      for (int i = 0; i < vChildsNames.length; i++) {
        String vName = vChildsNames[i];
        pListToAppend.add (wGetChild (vName));
      }
    }
    if (vRes == 0 && fElem.hGetStatus () <= -1) {
      vRes = -1;
    }
    return vRes;
  }

  public InputStream hGetInputStream () throws Exception {
    return fElem.hGetInputStream ();
  }

  public OutputStream hGetOutputStream () throws Exception {
    return fElem.hGetOutputStream ();
  }

  public OutputStream hGetOutputStreamAppend () throws Exception {
    return fElem.hGetOutputStreamAppend ();
  }

  public List hGetNameChilds (int pStatusChilds, IHSourceFilterName pFilter) throws Exception {
    return fElem.hGetNameChilds (pStatusChilds, pFilter);
  }

  @Override
  public long hGetLastModif () throws Exception {
    return fElem.hGetLastModif ();
  }

  public long hGetLastModifWithChilds () throws Exception {
    return fElem.hGetLastModifWithChilds ();
  }

  public int hGetSize () throws Exception {
    return fElem.hGetSize ();
  }

  public int hGetStatus () throws Exception {
    return fElem.hGetStatus ();
  }

  public String hGetUrlFileFormat () throws Exception {
    return fElem.hGetUrlFileFormat ();
  }

  public String hGetUrlHttpFormat () throws Exception {
    return fElem.hGetUrlHttpFormat ();
  }

  public boolean hNewFile () throws Exception {
    return fElem.hNewFile ();
  }

  public boolean hNewFolder () throws Exception {
    return fElem.hNewFolder ();
  }

  public boolean hRemove () throws Exception {
    return fElem.hRemove ();
  }

  public IHStream hTransform (HTransformParams pTransform) throws Exception {
    return fElem.hTransform (pTransform);
  }

  @Override
  public Reader hGetReader () throws Exception {
    return fElem.hGetReader ();
  }

  @Override
  public Writer hGetWriter () throws Exception {
    return fElem.hGetWriter ();
  }

  @Override
  public Writer hGetWriterAppend () throws Exception {
    return fElem.hGetWriterAppend ();
  }

  @Override
  public Object hReadObject () throws Exception {
    return fElem.hReadObject ();
  }

  @Override
  public void hWriteObject (Object pObject) throws Exception {
    fElem.hWriteObject (pObject);
  }

  @Override
  public String toString () {
    // Shows the logical uri and the physical location together.
    return "<source uri=\"" + fUri + "\" url=\"" + fElem.getAbsolutePath () + "\"/>";
  }

  @Override
  public int hGetRights () throws Exception {
    return fElem.hGetRights ();
  }
}
