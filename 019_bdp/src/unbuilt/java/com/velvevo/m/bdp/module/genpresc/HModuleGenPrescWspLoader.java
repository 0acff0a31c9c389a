/*
 * Reads SAX start-element events describing a module and fills in an HModuleGenPrescWsp kept on
 * the item type. A "module" element finds or creates that module by its code. Later "jeuFc" and
 * "ihm" elements set references, patterns and a generator on the same instance, so they must come
 * after it.
 */
package com.velvevo.m.bdp.module.genpresc;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

public class HModuleGenPrescWspLoader extends HModuleLoader {

  public static final String TAG_MODULE_ATT_TITLE = "title";

  public static final String TAG_JEUFC = "jeuFc";
  public static final String TAG_JEUFC_ATT_COMPTYPE_ROOT = "regExpCompTypeRoot";
  public static final String TAG_JEUFC_ATT_COMP_ROOT = "regExpCompRoot";
  
  public static final String TAG_IHM = "ihm";
  public static final String TAG_IHM_ATT_GENERATOR = "classGenerator";

  /**
   * Set by the most recent "module" element and used by the "jeuFc" and "ihm" branches. It stays
   * null until a "module" element is seen.
   */
  protected HModuleGenPrescWsp fModule = null;

  protected String fCategTagCurrent = null;

  public HModuleGenPrescWspLoader() {
  }

  @Override
  public boolean hIsActiveForRepository() {
    return false;
  }
  
  @Override
  protected boolean xStartElement(String pNameSpaceURI, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if ("module".equals(pLocalName)) {
      String lModuleCode = pAttributes.getValue("code");
      // If another kind of module is registered under this code, a new one replaces it under the
      // same code.
      IHModule lModule = fItemType.hGetModule(lModuleCode);
      if (lModule instanceof HModuleGenPrescWsp) {
        fModule = (HModuleGenPrescWsp) lModule;
      } else {
        fModule = new HModuleGenPrescWsp(fItemType, lModuleCode);
        fItemType.wSetModule(lModuleCode, fModule);
      }
      // Runs for both reused and new modules, so the latest title wins, and an absent attribute
      // yields null.
      fModule.fIntitule = pAttributes.getValue(TAG_MODULE_ATT_TITLE);
    }
    else if (TAG_JEUFC.equals(pLocalName)){
      // Here refUri is looked up by namespace, while the other attributes are looked up by
      // qualified name.
      fModule.xSetUiiJeuFc(pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri"));
      fModule.xSetPatternCompRoot(pAttributes.getValue(TAG_JEUFC_ATT_COMP_ROOT));
      fModule.xSetPatternCompTypeRoot(pAttributes.getValue(TAG_JEUFC_ATT_COMPTYPE_ROOT));
    }
    else if (TAG_IHM.equals(pLocalName)){
      fModule.xSetIhmGenerator(pAttributes.getValue(TAG_IHM_ATT_GENERATOR));
      fModule.xSetUiiIhm(pAttributes.getValue("http://www.utc.fr/ics/scenari/v3/core", "refUri"));
    }
    return true;
  }
}
