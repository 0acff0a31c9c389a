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
 * <p>
 * Collection d'instances de IHKspObjectConstructor. On ne peut listé dans cette collection qu'une seul une class ou un seul une instance par code.
 * </p>
 * <p> 
 * Une librairie doit toujours être considérée comme prioritaire par rapport à son père à entrées égales.
 * </p>
 *
 */
public final class HKspLibrary {
  
  /**
   * Maps a code to a constructor instance. A put replaces any earlier entry for the same code.
   */
  Hashtable fClassList = null;
  
  HKspLibrary fFatherLybrary = null;
  
  public HKspLibrary() {
    fClassList = new Hashtable();

    try {
      // Registered in every library, so text outside tags always resolves, even before
      // hAddDefaultsObjects is called.
      hAddObjectInstance(IWKspObject.OBJECT_NOT_INTERPRETED,new WObjectNotInterpreted());
    }
    catch (Exception e) {
      HLogMgr.hAddMessage(e,"Object class WObjectNotInterpreted can't be added to the library");
      HLogMgr.hPublishException(e);
    }
  }
  
  /**
   * Each registration is independent: a failure is ignored and the rest are still added. Calling
   * this again replaces the entries with new instances.
   */
  public void hAddDefaultsObjects() {
    try {
      hAddObjectInstance("Var",new WObjectVar());
    }
    catch (Exception e){};
    
    try {
      hAddObjectInstance("IfVar",new WObjectIfVar());
    }
    catch (Exception e){};
    
    try {
      hAddObjectInstance("SwitchVar",new WObjectSwitchVar());
    }
    catch (Exception e){};
    
    try {
      hAddObjectInstance("List",new WObjectList());
    }
    catch (Exception e){};

    try {
      hAddObjectInstance("ListCountRows",new WObjectListCountRows());
    }
    catch (Exception e){};
    
    try {
      hAddObjectInstance("ListCurrentIndex",new WObjectListCurrentIndex());
    }
    catch (Exception e){};
  }
  
  /**
   * Ajoute une instance de la class d'implémentation des objets Ksp.
   */
  public final void hAddObjectClass(String aCode,Class aImplClass) throws Exception {
    // One instance is built here with the no-argument constructor and shared by every use of the
    // code. It must implement IHKspObjectConstructor, or the cast in hGetInstance fails.
    Object ko = aImplClass.newInstance();
    fClassList.put(aCode,ko);
  }
  
  /**
   * Ajoute une instance de class d'implémentation des objets Ksp.
   */
  public final void hAddObjectInstance(String aCode,IHKspObjectConstructor aImplObject) throws Exception {
    fClassList.put(aCode,aImplObject);
  }
  
  /**
   * @return Instance d'implémentation des objets Ksp.
   */
  public final IHKspObjectConstructor hGetInstance(String aCode) throws Exception {
    // Remontée dans la hiérachie des librairies
    Object ko = null;
    
    IHKspObjectConstructor aObjectConstructor = (IHKspObjectConstructor) fClassList.get(aCode);
    // Own entries win. The father is asked only on a miss, recursively up the chain, so the chain
    // must not loop.
    if (aObjectConstructor == null && fFatherLybrary != null) aObjectConstructor = fFatherLybrary.hGetInstance(aCode);
    // Never returns null. An unknown code is logged and rendered by a WObjectUnknown.
    if (aObjectConstructor == null) {
      // Cas où l'objet n'existe pas
      aObjectConstructor = new WObjectUnknown();
      HLogMgr.hPublishException(HLogMgr.hNewException("The Ksp object "+aCode+" does not exist in the library."));
    }
    return aObjectConstructor;
  }
  
  /**
   * @param aFatherLybrary <b>fFatherLybrary</b>
   */
  public final void hSetFatherLybrary(HKspLibrary aFatherLybrary) {
    fFatherLybrary = aFatherLybrary;
  }
}
