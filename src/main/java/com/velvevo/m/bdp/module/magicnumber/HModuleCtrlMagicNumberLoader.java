/*
 * Turns the root element of a module definition into an HModuleCtrlMagicNumber. If the object type
 * already holds a module of that class under the "code" attribute, that module is reused as is.
 * Otherwise a new one is built from the "conditions" formula and the optional "ifUnsatisfied"
 * status. getLoadedObject returns the module chosen here, or null before the root element is
 * parsed.
 */
package com.velvevo.m.bdp.module.magicnumber;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateFormula;
import eu.velvevo.commons.util.io.MagicNumberStreamPredicates;

import org.xml.sax.Attributes;

public class HModuleCtrlMagicNumberLoader extends HModuleLoader {

  public static final String ATT_CONDITION = "conditions";
  public static final String ATT_IFUNSATISFIED = "ifUnsatisfied";

  protected HModuleCtrlMagicNumber fModule;

  @Override
  public IHModule getLoadedObject() {
    return fModule;
  }

  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      String vCodeModule = pAttributes.getValue("code");
      IHModule vModule = fType.getModule(vCodeModule);
      // A reused module keeps its own predicate and status, and this element's conditions and
      // ifUnsatisfied attributes are ignored.
      if (vModule instanceof HModuleCtrlMagicNumber) {
        fModule = (HModuleCtrlMagicNumber)vModule;
      } else {
        IPredicate vPredicate;
        String vConditions = pAttributes.getValue(ATT_CONDITION);
        if (vConditions != null && !vConditions.isEmpty()) {
          vPredicate = PredicateFormula.compileFormula(vConditions, MagicNumberStreamPredicates.INSTANCE.getFACTORY()); 
        } else {
          // A missing or empty conditions attribute gives an always-true predicate, so the check
          // never fails.
          vPredicate = IPredicate.PREDICATE_TRUE;
        }
        fModule = new HModuleCtrlMagicNumber(fType, vCodeModule, vPredicate);
        String vIfUnsatisfied = pAttributes.getValue(ATT_IFUNSATISFIED);
        if (vIfUnsatisfied != null) {
          // valueOf needs the exact constant name (reject, warning or error); any other value
          // throws IllegalArgumentException out of the parse.
          fModule.setIfUnsatisfied(HModuleCtrlMagicNumber.EMagicNumberUnsatisfiedStatus.valueOf(vIfUnsatisfied));
        }
      }
    }
    return true;
  }

}
