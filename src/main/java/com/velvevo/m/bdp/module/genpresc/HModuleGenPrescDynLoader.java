/*
 * Fills an HModuleGenPrescDyn from the start-element events of a module definition. The module
 * element finds, or creates and registers, the module and sets its title. jeuFc sets the root
 * regex and ihm sets the generator class name. Each ressource element sets the space and code of
 * whichever of these two was seen last.
 */
package com.velvevo.m.bdp.module.genpresc;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleGenPrescDynLoader extends HModuleLoader {


  public static final String TAG_MODULE_ATT_INTITULE = "intitule";

  public static final String TAG_JEUFC = "jeuFc";  

  public static final String TAG_IHM = "ihm";
  public static final String TAG_IHM_ATT_GENERATOR = "generateur";
  
  public static final String TAG_JEUFC_ATT_COMPTYPEROOT = "regExpCodeFcRacine"; 



  protected HModuleGenPrescDyn fModule = null;

  /**
   * Only ever assigned TAG_JEUFC or TAG_IHM, so comparing it with == against these constants
   * works; it is null until one is seen, and a ressource element before either is ignored.
   */
  protected String fCategTagCurrent = null;

  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // module must come first, since the other branches write into fModule without a null check.
    if("module".equals(pLocalName)){
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fItemType.hGetModule(vCodeModule);
      if(vModule instanceof HModuleGenPrescDyn){
        fModule = (HModuleGenPrescDyn) vModule;
      }else{
        fModule=new HModuleGenPrescDyn(fItemType, vCodeModule);
        fItemType.wSetModule(vCodeModule, fModule);
      }
      // The title is set on each module element, to null when the attribute is missing.
      fModule.fIntitule=pAttributes.getValue(TAG_MODULE_ATT_INTITULE);
    }else if(TAG_JEUFC.equals(pLocalName)){
      fCategTagCurrent=TAG_JEUFC;
      fModule.xSetRegExpCodeCompTypeRacine(pAttributes.getValue(TAG_JEUFC_ATT_COMPTYPEROOT));
    }else if(TAG_IHM.equals(pLocalName)){
      fModule.xSetIhmGenerator(pAttributes.getValue(TAG_IHM_ATT_GENERATOR));
      fCategTagCurrent=TAG_IHM;
    }else if("ressource".equals(pLocalName)){
      if(fCategTagCurrent==TAG_IHM){
        fModule.xSetIhmSpace(pAttributes.getValue("espace"));
        fModule.xSetIhmCode(pAttributes.getValue("code"));
      }else if(fCategTagCurrent==TAG_JEUFC){
        fModule.xSetJeuFcSpace(pAttributes.getValue("espace"));
        fModule.xSetJeuFcCode(pAttributes.getValue("code"));
      }
    }
    return true;
  }




}
