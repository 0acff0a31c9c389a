/*
 * Keeps process-wide static registries keyed by properties type code: the class of each type,
 * per-type tables of loader classes and panel classes, and a per-type cache of created properties
 * objects by code. A type must be registered with hRegisterProperties before
 * hGetOrCreateProperties can work, since registration creates its cache table. Properties objects
 * are built by reflection through a public constructor taking the code as a String. Loaders are
 * built through a no-argument constructor. Only the register methods are synchronized; the lookups
 * take no lock.
 */
package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public final class HPropertiesMgr {
  
  /**
   * Level values are spaced 1000 apart. HPropertiesServices passes the flags read from each
   * definition line as this level.
   */
  public static final int LEVEL_DEFAULT = 0 ;
  public static final int LEVEL_MIDDLE = 1000 ;
	public static final int LEVEL_CUSTO = 2000 ;
	public static final int LEVEL_SYSTEM = 3000 ;
  	
  /* Attributs */
  private static Hashtable fPropertiesList = new Hashtable();
  private static HashMap fRegisteredPropTypes = new HashMap();
  /**
   * Maps type code to a Hashtable from loader code, such as "Static method" or "Text file", to
   * loader class.
   */
  private static HashMap fRegisteredLoaders = new HashMap();
  private static HashMap fRegisteredPanels = new HashMap();
  /* Accesseurs */
  public static final IHProperties hGetOrCreateProperties(String pTypeCode, String pCode) throws Exception {
    IHProperties lProp = null;
    Hashtable lHash = (Hashtable) fPropertiesList.get(pTypeCode);
    if(lHash == null) {
   		// An unknown type throws here, whereas hGetProperties returns null.
   		throw HLogMgr.hNewException("The properties type '" + pTypeCode + "' is unknown or his class is unloaded");
    } else {
      lProp = (IHProperties) lHash.get(pCode);
      if(lProp == null) {
      	try {
      		// The first request for a code builds and caches the object, so later calls return the
      		// same instance.
      		lProp = xNewProperties(pTypeCode, pCode);
      		lHash.put(pCode, lProp);
        } catch(Exception e){
        	HLogMgr.hAddMessage(e, "The properties with code '" + pCode + "' can't be created");
          throw e;
        }
      }
    }
    return lProp;
  }
  
  /**
   * Only looks up and never creates. It returns null for an unknown type or code.
   */
  public static final IHProperties hGetProperties(String pTypeCode, String pCode) {
    IHProperties lProp = null ;
    Hashtable lHash = (Hashtable) fPropertiesList.get(pTypeCode);
    if(lHash != null){
      lProp = (IHProperties) lHash.get(pCode) ;
    }
    return lProp ;
  }
  
  public static final Class hGetPropertiesClass(String pTypeCode) {
    return (Class) fRegisteredPropTypes.get(pTypeCode) ;
  }
  
  public static final IHProperties[] hGetPropertiesList(String pTypeCode) {
    Hashtable lProps = (Hashtable) fPropertiesList.get(pTypeCode) ;
    IHProperties[] lList = null ;
    if(lProps != null) {
      // Array order follows Hashtable enumeration, not registration order.
      lList = new IHProperties[lProps.size()] ;
      int lCpt = 0 ;
      for(Enumeration lEnum = lProps.elements() ; lEnum.hasMoreElements() ; ) {
        lList[lCpt ++] = (IHProperties) lEnum.nextElement() ;
      }
    } else {
      // An unknown type gives an empty array, never null.
      lList = new IHProperties[0] ;
    }
    return lList ;
  }
  
  public static final Class hGetPropertiesLoader(String pTypeCode, String pLoaderCode) {
  	Class lRes = null ;
  	Hashtable lHash = (Hashtable) fRegisteredLoaders.get(pTypeCode);
  	if(lHash != null) {
  	  lRes = (Class) lHash.get(pLoaderCode) ;
  	}
    return lRes ;
  }
  
  public static final Hashtable hGetPropertiesLoadersList(String pTypeCode) {
  	Hashtable lLoaders = null ;
  	Hashtable lHash = (Hashtable) fRegisteredLoaders.get(pTypeCode);
  	if(lHash != null){
  		// Returns a shallow copy, so callers can add or remove entries without touching the
  		// registry.
  		lLoaders = (Hashtable) lHash.clone() ;
  	} else {
  		lLoaders = new Hashtable() ;
  	}
    return lLoaders ;
	}
	
  public static final Class hGetPropertiesPanel(String pTypeCode, String pPanelCode) {
    Class lRes = null ;
    Hashtable lHash = (Hashtable) fRegisteredPanels.get(pTypeCode);
    if(lHash != null) {
      lRes = (Class) lHash.get(pPanelCode) ;
    }
    return lRes ;
  }

  public static final Hashtable hGetPropertiesPanelsList(String pTypeCode) {
    Hashtable lPanels = null ;
    Hashtable lHash = (Hashtable) fRegisteredPanels.get(pTypeCode);
    if(lHash != null){
      lPanels = (Hashtable) lHash.clone() ;
    } else {
      lPanels = new Hashtable() ;
    }
    return lPanels ;
  }
  
  public static final String[] hGetPropertiesTypes() {
  	String[] lRes = new String[fRegisteredPropTypes.size()] ;
  	int lCpt = 0 ;
  	// The loop runs to the array length taken from the map size, in HashMap key order.
  	for(Iterator lIt = fRegisteredPropTypes.keySet().iterator() ; lCpt < lRes.length ; lCpt ++) {
  		lRes[lCpt] = (String) lIt.next() ;
  	}
    return lRes ;
  }
  
  public static final IHPropertiesLoader hNewPropertiesLoader(String pTypeCode, String pLoaderCode) throws Exception {
  	IHPropertiesLoader lRes = null ;
  	Class lLoaderClass = hGetPropertiesLoader(pTypeCode, pLoaderCode);
  	// The type registry is checked only to choose the error message: an unknown type and an
  	// unknown loader for a known type are reported differently.
  	if(lLoaderClass == null) {
  	  Class lTypeClass = hGetPropertiesClass(pTypeCode);
  	  if(lTypeClass == null){
        throw HLogMgr.hNewException("Properties type '" + pTypeCode + "' is unknown.");
      } else {
        throw HLogMgr.hNewException("Loader '" + pLoaderCode + "' for properties type '" + pTypeCode + "' is unknown.");
      }
  	} else {
  		// The class needs a public no-argument constructor. Each call returns a fresh loader, so
  		// parameters set on it are not shared.
  		lRes = (IHPropertiesLoader) lLoaderClass.newInstance() ;
  	}
  	return lRes ;
  }
  
  /* Methodes */
  public static final synchronized void hRegisterProperties(String pTypeCode, Class pClass) {
    // Re-registering a type replaces its class but keeps the existing cache of objects.
    fRegisteredPropTypes.put(pTypeCode, pClass) ;
    if(!fPropertiesList.containsKey(pTypeCode)) {
      fPropertiesList.put(pTypeCode, new Hashtable()) ;
    }
  }
  
  public static final synchronized void hRegisterPropertiesLoader(String pTypeCode, String pLoaderCode, Class pLoaderClass) {
    Hashtable lHash = (Hashtable) fRegisteredLoaders.get(pTypeCode);
    if(lHash == null) {
      lHash = new Hashtable() ;
      fRegisteredLoaders.put(pTypeCode, lHash) ;
    }
    // Registering the same loader code again replaces the earlier class.
    lHash.put(pLoaderCode, pLoaderClass) ;
  }
  
  public static final synchronized void hRegisterPropertiesPanel(String pTypeCode, String pPanelCode, Class pPanelClass) {
    Hashtable lHash = (Hashtable) fRegisteredPanels.get(pTypeCode);
    if(lHash == null) {
      lHash = new Hashtable() ;
      fRegisteredPanels.put(pTypeCode, lHash) ;
    }
    lHash.put(pPanelCode, pPanelClass) ;
  }
  
  public static final void hRemoveProperties(IHProperties pProperties) {
  	Hashtable lHash = (Hashtable) fPropertiesList.get(pProperties.hGetTypeCode()) ;
  	if(lHash != null) {
  		// Drops the object from the cache only; the type stays registered. A later
  		// hGetOrCreateProperties call builds a new instance.
  		lHash.remove(pProperties.hGetCode()) ;
  	}
  }
  
  /**
   * Whatever the parameter names say, pCode is used as the type code and pProp is the properties
   * code passed to the constructor.
   */
  static final IHProperties xNewProperties(String pCode, String pProp) throws Exception {
    Constructor lConstructor = null;
    Class[] lTypeVerb = new Class[] {String.class};
    Object[] lConstructorParam = new Object[]{pProp};
    Object lRes = null ;
    try {
        // An unregistered type yields a null class, so this call throws and is logged as a missing
        // constructor.
        lConstructor = ((Class)fRegisteredPropTypes.get(pCode)).getConstructor(lTypeVerb);
    } catch(Exception e) {
        HLogMgr.hAddMessage(e, "Constructor for loading properties '" + pCode + "' is not found");
        throw e;
    }
      
    // Instance
    try {
        lRes = lConstructor.newInstance(lConstructorParam) ;
    } catch(InvocationTargetException e) {
      // Rethrows the constructor's own exception instead of the reflection wrapper.
      throw (Exception)e.getTargetException() ;
    }
    
    return (IHProperties) lRes ;
  }
}
