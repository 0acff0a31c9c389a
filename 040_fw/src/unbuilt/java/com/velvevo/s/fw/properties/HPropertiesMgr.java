package com.velvevo.s.fw.properties;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Static registry of properties types, their cached objects, loaders and panels. Levels are spaced
 * 1000 apart: default 0, middle 1000, custom 2000, system 3000.
 */
public final class HPropertiesMgr{
  /**
   * Default properties level.
   */
  public final static int LEVEL_DEFAULT=0;
  /**
   * Intermediate properties level.
   */
  public final static int LEVEL_MIDDLE=LEVEL_DEFAULT+1000;
  /**
   * Custom properties level.
   */
  public final static int LEVEL_CUSTO=LEVEL_MIDDLE+1000;
  /**
   * System properties level.
   */
  public final static int LEVEL_SYSTEM=LEVEL_CUSTO+1000;

	/**
	 * Cached lazily for the constructor lookup; every thread that fills it stores the same class.
	 */
	static Class stringClass;

  /**
   * Key: String propertiesType.
   Value: Hashtable Objets Properties of this properties type. Key:code, Value:Properties Object
   */
  private static Hashtable  fPropertiesList=new Hashtable();
  /**
   * Key: String propertiesType.
   Value: Class propertiesClass
   */
  private static HashMap    fRegisteredPropTypes=new HashMap();
  
  /**
   * Key: String propertiesType.
   Value: Hashtable List of Loaders available for this type of properties. Key:LoaderName, Value: loader class
   */
  private static HashMap    fRegisteredLoaders=new HashMap();
  /**
   * Key: String propertiesType.
   Value: Hashtable List of Panel available for this type of properties. Key:PanelCode, value: Class of the panel
   */
  private static HashMap    fRegisteredPanels=new HashMap();


	/**
	 * Returns the cached object for aCode, or creates and caches it on first request. If creation
	 * fails, nothing is cached.
	 */
	public final static IHProperties hGetOrCreateProperties(String aTypeCode,  String aCode) throws Exception {
	  IHProperties lProperties=null;
	  Hashtable lPropertiesTable=null;
	  lPropertiesTable=(Hashtable)fPropertiesList.get(aTypeCode);
	  if(lPropertiesTable==null){
	    // No table exists for a type until hRegisterProperties has run for it.
	    throw HLogMgr.hNewException("The properties type '"+aTypeCode+"' is unknown or his class is unloaded");
	  }

	  lProperties=(IHProperties)lPropertiesTable.get(aCode);
		if (lProperties==null) {
		  try{
		    lProperties=xNewProperties(aTypeCode,aCode);
		    lPropertiesTable.put(aCode,lProperties);
		  }catch(Exception e){
		    HLogMgr.hAddMessage(e,"The properties with code '"+aCode+"' can't be created");
		    throw e;
		  }
		}
		return lProperties;
	}

  /**
   * Returns null when the type is not registered.
   */
  public final static Class hGetPropertiesClass(String aTypeCode) {
    return (Class)fRegisteredPropTypes.get(aTypeCode);
  }


	/**
	 * Return the Object Properties or null if unknown.
	 * @param aTypeCode
	 * @param aCode
	 * @return IProperties
	 */
	public final static IHProperties hGetProperties(String aTypeCode,  String aCode) {
		IHProperties lProperties= null;
		Hashtable lPropertiesTable=null;
		lPropertiesTable=(Hashtable)fPropertiesList.get(aTypeCode);
		if(lPropertiesTable!=null){
			lProperties=(IHProperties)lPropertiesTable.get(aCode);
		}

		return lProperties;
	}


	/**
	 * Return all Object properties known that type, or an empty array
	 * @param aTypeCode
	 * @return IHProperties[]
	 */

	public final static IHProperties[] hGetPropertiesList(String aTypeCode) {
		IHProperties[] lProperties= null;
		Hashtable lPropertiesTable= null;

		lPropertiesTable=(Hashtable)fPropertiesList.get(aTypeCode);
		if(lPropertiesTable!=null){
			// Order follows the Hashtable enumeration, not the order of creation.
			lProperties=new IHProperties[lPropertiesTable.size()];
			int lCpt=0;
			Enumeration lEnum=lPropertiesTable.elements();
			while(lEnum.hasMoreElements()){
				lProperties[lCpt++]=(IHProperties)lEnum.nextElement();
			}
		}else{
			 lProperties=new IHProperties[0];
		}
		return lProperties;
	}


  public final static Class hGetPropertiesLoader(String aTypeCode,String aLoaderCode){
    Hashtable lEntitiesTab=null;
    Class lEntity=null;
    lEntitiesTab=(Hashtable)fRegisteredLoaders.get(aTypeCode);
    if(lEntitiesTab!=null){
      lEntity=(Class)lEntitiesTab.get(aLoaderCode);
    }
    return lEntity;
  }

  @SuppressWarnings("unchecked")
  public final static Hashtable hGetPropertiesLoadersList(String aTypeCode){
    Hashtable lEntitiesTab=null;
    lEntitiesTab=(Hashtable)fRegisteredLoaders.get(aTypeCode);
    if(lEntitiesTab!=null){
      lEntitiesTab=(Hashtable)lEntitiesTab.clone();
    }else{
      lEntitiesTab=new Hashtable();
    }
    return lEntitiesTab;
  }

  public final static Class hGetPropertiesPanel(String aTypeCode,String aPanelCode){
    Hashtable lEntitiesTab=null;
    Class lEntity=null;
    lEntitiesTab=(Hashtable)fRegisteredPanels.get(aTypeCode);
    if(lEntitiesTab!=null){
      lEntity=(Class)lEntitiesTab.get(aPanelCode);
    }
    return lEntity;
  }

  @SuppressWarnings("unchecked")
  public final static Hashtable hGetPropertiesPanelsList(String aTypeCode){
    Hashtable lEntitiesTab=null;
    lEntitiesTab=(Hashtable)fRegisteredPanels.get(aTypeCode);
    if(lEntitiesTab!=null){
      lEntitiesTab=(Hashtable)lEntitiesTab.clone();
    }else{
      lEntitiesTab=new Hashtable();
    }
    return lEntitiesTab;
  }


  public final static String[] hGetPropertiesTypes() {
    String[] lInfo= null;

    // The array is sized from the map and filled from its key iterator, so the order is
    // unspecified.
    lInfo=new String[fRegisteredPropTypes.size()];
		Iterator lIterator= fRegisteredPropTypes.keySet().iterator();
		for (int lCpt=0;lCpt<lInfo.length;lCpt++){
			lInfo[lCpt]=(String)lIterator.next();
		}

    return lInfo;
  }

  public final static IHPropertiesLoader hNewPropertiesLoader(String aTypeCode,String aLoaderCode) throws Exception{
    IHPropertiesLoader lRet=null;
    Class lClass=hGetPropertiesLoader(aTypeCode, aLoaderCode);
    // Checks the type again only to choose between the two error messages.
    if(lClass==null){
      Class lClass2=hGetPropertiesClass(aTypeCode);
      if(lClass2==null)
        throw HLogMgr.hNewException("Properties type '"+aTypeCode+"' is unknown.");
      else
        throw HLogMgr.hNewException("Loader '"+aLoaderCode+"' for properties type '"+aTypeCode+"' is unknown.");
    }
    // Loader classes need a public no-argument constructor. Each call returns a fresh instance, so
    // parameters set on one loader never reach another.
    lRet=(IHPropertiesLoader)lClass.newInstance();
    return lRet;
  }

  /**
   * Register a new properties type with the class implementing it.
   * @param aTypeCode code of the properties type
   * @param aClassOfProperties class of the properties objects of this type
   */
  public final static synchronized void hRegisterProperties(String aTypeCode,Class aClassOfProperties){
  	// Registering a type again replaces its class but keeps the objects already cached for it.
  	fRegisteredPropTypes.put(aTypeCode,aClassOfProperties);
  	if(!fPropertiesList.containsKey(aTypeCode)){
  		fPropertiesList.put(aTypeCode, new Hashtable());
  	}
  }

  /**
   * Register a new properties loader for a properties type.
   * @param aPropertiesTypeCode code of the properties type
   * @param aLoaderCode code of the loader
   * @param aLoaderClass class of the loader
   */
  public final static synchronized void hRegisterPropertiesLoader(String aPropertiesTypeCode,String aLoaderCode, Class aLoaderClass){
    Hashtable lTable=(Hashtable)fRegisteredLoaders.get(aPropertiesTypeCode);
    if(lTable==null){
      lTable=new Hashtable();
      fRegisteredLoaders.put(aPropertiesTypeCode,lTable);
    }
    // Registering the same loader code again replaces the earlier class.
    lTable.put(aLoaderCode, aLoaderClass);
  }

  /**
   * Register a new panel for this properties type.
   * @param aPropertiesTypeCode code of the properties type
   * @param aPanelCode code of the panel
   * @param aLoaderClass class of the panel
   */
  public final static synchronized void hRegisterPropertiesPanel(String aPropertiesTypeCode,String aPanelCode, Class aLoaderClass){
    Hashtable lTable=(Hashtable)fRegisteredPanels.get(aPropertiesTypeCode);
    if(lTable==null){
      lTable=new Hashtable();
      fRegisteredPanels.put(aPropertiesTypeCode,lTable);
    }
    lTable.put(aPanelCode, aLoaderClass);
  }


	/**
	 * Only drops the object from the cache; does nothing for an unknown type.
	 */
	public final static void hRemoveProperties(IHProperties aProperties) {
	  Hashtable lPropertiesTable=null;
	  lPropertiesTable=(Hashtable)fPropertiesList.get(aProperties.hGetTypeCode());
	  if(lPropertiesTable!=null){
	  	lPropertiesTable.remove(aProperties.hGetCode());
	  }
	}


  static final IHProperties xNewProperties(String aTypeCode, String aCode) throws Exception{
    Constructor lConcstructor=null;
    IHProperties lProperties=null;
    // Every properties class needs a public constructor taking only its String code.
    Class[] lParams={stringClass==null?(stringClass=classForName("java.lang.String")):stringClass};
    Object[] lArgs={aCode};

    try{
      // For an unregistered type the class is null, so getConstructor fails here and is logged as
      // a missing constructor.
      Class lClassOfProperty=(Class)fRegisteredPropTypes.get(aTypeCode);
      lConcstructor=lClassOfProperty.getConstructor(lParams);
    }catch(Exception e){
      HLogMgr.hAddMessage(e,"Constructor for loading properties '"+aTypeCode+"' is not found");
      throw e;
    }
    try{
      lProperties=(IHProperties)lConcstructor.newInstance(lArgs);
    }catch(InvocationTargetException e){
      // Unwrap so callers see the constructor's own exception.
      throw (Exception)e.getTargetException();
    }
    return lProperties;
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turned into an Error, since java.lang.String is always loadable.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
