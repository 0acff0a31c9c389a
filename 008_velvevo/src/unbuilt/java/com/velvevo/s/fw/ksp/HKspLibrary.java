package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.ksp.objects.WObjectIfVar;
import com.velvevo.s.fw.ksp.objects.WObjectList;
import com.velvevo.s.fw.ksp.objects.WObjectListCountRows;
import com.velvevo.s.fw.ksp.objects.WObjectListCurrentIndex;
import com.velvevo.s.fw.ksp.objects.WObjectNotInterpreted;
import com.velvevo.s.fw.ksp.objects.WObjectSwitchVar;
import com.velvevo.s.fw.ksp.objects.WObjectUnknown;
import com.velvevo.s.fw.ksp.objects.WObjectVar;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Hashtable;

/**
 * Library of Ksp, contains the list of objects to be used in the Ksp
 * 
 */
public final class HKspLibrary {
  Hashtable fClassList = null;
  HKspLibrary fFatherLybrary = null;

  /**
   *  Creating the library 
   */
  public HKspLibrary() {
    // Every library, including overlays, starts with the "=NOT_INTERPRETED" constructor used by
    // the parser for raw text between tags.
    fClassList = new Hashtable();
    try {
      hAddObjectInstance("=NOT_INTERPRETED", new WObjectNotInterpreted());
    }
    catch (Exception e) {
      HLogMgr.hAddMessage(e, "Object class WObjectNotInterpreted can't be added to the library");
      HLogMgr.hPublishException(e);
    }
  }

  /**
   * Adding defaults objects to the library :<BR>
   * Var<BR>IfVar<BR>SwitchVar<BR>List<BR>ListCountRows<BR>ListCurrentIndex
   */
  public void hAddDefaultsObjects() {
    // Each default is added independently so one failing constructor does not prevent the others;
    // failures are silently ignored.
    try {
      hAddObjectInstance("Var", new WObjectVar());
    }
    catch (Exception e) {
    }
    try {
      hAddObjectInstance("IfVar", new WObjectIfVar());
    }
    catch (Exception e) {
    }
    try {
      hAddObjectInstance("SwitchVar", new WObjectSwitchVar());
    }
    catch (Exception e) {
    }
    try {
      hAddObjectInstance("List", new WObjectList());
    }
    catch (Exception e) {
    }
    try {
      hAddObjectInstance("ListCountRows", new WObjectListCountRows());
    }
    catch (Exception e) {
    }
    try {
      hAddObjectInstance("ListCurrentIndex", new WObjectListCurrentIndex());
    }
    catch (Exception e) {
    }
  }

  /**
   * Add a class of objects
   * @param pName Name of class of the object
   * @param pClass Object class to be added
   * @throws Exception
   */
  public final void hAddObjectClass(String pName, Class pClass) throws Exception {
    // The class is instantiated once here and that single instance is stored as the constructor,
    // not the class itself.
    fClassList.put(pName, pClass.newInstance());
  }

  /**
   * Add the instance of the constructor to the library
   * @param pName Name of the object
   * @param pObjectConstructor Object instantiate
   * @throws Exception
   */
  public final void hAddObjectInstance(String pName, IHKspObjectConstructor pObjectConstructor) throws Exception {
    fClassList.put(pName, pObjectConstructor);
  }

  /**
   * Lookding for the instance of the constructor
   * @param pName Name of the object
   * @return IHKspObjectConstructor instance's object 
   * @throws Exception
   */
  public final IHKspObjectConstructor hGetInstance(String pName) throws Exception {
    IHKspObjectConstructor lObject = null;
    lObject = (IHKspObjectConstructor) fClassList.get(pName);
    // Lookup walks up the father chain, so a name defined locally shadows the same name in an
    // ancestor library.
    if (lObject == null && fFatherLybrary != null) {
      lObject = fFatherLybrary.hGetInstance(pName);
    }
    // An unknown name never fails parsing: it yields a WObjectUnknown and the error is only
    // published.
    if (lObject == null) {
      lObject = new WObjectUnknown();
      HLogMgr.hPublishException(HLogMgr.hNewException("The Ksp object " + pName + " does not exist in the library."));
    }
    return lObject;
  }

  /**
   * Set a overloaded Library for the current page, the library current become a new one overloaded the father one.
   * @param pValue LibraryObject to be set
   */
  public final void hSetFatherLybrary(HKspLibrary pValue) {
    fFatherLybrary = pValue;
  }

}
