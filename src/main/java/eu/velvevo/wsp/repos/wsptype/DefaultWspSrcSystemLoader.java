/*
 * Builds a DefaultWspSrcSystem from the root element's target attribute and gives it the loader's
 * owner; nested elements are declined by returning false.
 */
package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.SrcSystemLoaderBase;

import org.xml.sax.Attributes;

public class DefaultWspSrcSystemLoader extends SrcSystemLoaderBase {

  /**
   * L'attribut qui indique la cible du type d'espace de travail
   */
  public static final String ATT_TARGET = "target";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws Exception {
    if (isRootElt()) {
      fCurrentSystem = new DefaultWspSrcSystem(pAtts.getValue(ATT_TARGET));
      fCurrentSystem.setOwner(fOwner);
      return true;
    }
    else return false;
  }


  
}
