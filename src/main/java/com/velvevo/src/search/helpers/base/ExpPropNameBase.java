package com.velvevo.src.search.helpers.base;

import com.velvevo.src.search.ISearchFunction;
import com.velvevo.src.search.func.DataFunc;
import com.velvevo.src.search.func.ImmutableFunc;
import com.velvevo.src.search.func.VarFunc;

import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;

import org.xml.sax.Attributes;

/**
 * Expression portant sur une propriété nommée des sources. Le nom est donné par l'attribut
 * "propName" (ou la variable "propNameVar"), ou par un élément fils &lt;propName value="..."/>.
 */
public abstract class ExpPropNameBase extends ExpBase {

  /**
   * This stays NULL until set by an attribute, the setter or a propName child element.
   */
  protected ISearchFunction fPropName = ImmutableFunc.NULL;

  public ISearchFunction getPropName() {
    return fPropName;
  }

  public ExpPropNameBase setPropName(String pPropName) {
    // A literal name; it replaces any variable or data form set earlier.
    fPropName = new ImmutableFunc(pPropName);
    return this;
  }

  /**
   * Lit le nom de la propriété dans les attributs.
   * @return true si le nom y a été trouvé.
   */
  protected boolean initPropName(Attributes pAtts) {
    // propName wins over propNameVar when both are present.
    String vName = pAtts.getValue("propName");
    if (vName != null) {
      fPropName = new ImmutableFunc(vName);
      return true;
    }
    vName = pAtts.getValue("propNameVar");
    if (vName != null) {
      fPropName = new VarFunc(vName);
      return true;
    }
    // With neither attribute present, fPropName is left unchanged.
    return false;
  }

  /**
   * Lit les éléments fils de l'expression : &lt;propName> donne le nom de la propriété.
   */
  public static class PropNameSaxHandler extends FragmentSaxHandlerBase {

    protected ExpPropNameBase fExp;

    public PropNameSaxHandler(ExpPropNameBase pExp) {
      fExp = pExp;
    }

    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
      if (pLocalName == "propName") {
        // A propName child replaces a name set by an attribute or by an earlier propName child.
        fExp.fPropName = newFunc(pAttributes);
        return true;
      }
      // Other elements are left to the base handler.
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }

    /**
     * Fonction décrite par les attributs d'un élément : une valeur ("value"), une variable du
     * contexte ("var") ou une donnée de la ligne courante ("dataKey") ; la valeur nulle sinon.
     */
    protected ISearchFunction newFunc(Attributes pAtts) {
      // Precedence is value, then var, then dataKey. An element with none of them gives NULL
      // rather than an error.
      String vValue = pAtts.getValue("value");
      if (vValue != null) return new ImmutableFunc(vValue);
      vValue = pAtts.getValue("var");
      if (vValue != null) return new VarFunc(vValue);
      vValue = pAtts.getValue("dataKey");
      if (vValue != null) return new DataFunc(vValue);
      return ImmutableFunc.NULL;
    }
  }
}
