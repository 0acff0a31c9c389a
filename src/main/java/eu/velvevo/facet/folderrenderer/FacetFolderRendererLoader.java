/*
 * Turns each module element of an item type's description into a FacetFolderRenderer registered
 * under the element's code attribute.
 */
package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetFolderRendererLoader extends FacetLoader {

  public static final String ATT_TAGROOTQNAME = "tagRootQName";
  public static final String ATT_TAGROOTNS = "tagRootNs";

  protected FacetFolderRenderer fModule = null;
  
  @Override
  protected boolean xStartElement(String namespaceURI, String localName, String name, Attributes atts) throws Exception {
    if("module".equals(localName)) {
      String code = atts.getValue("code");
      fModule = new FacetFolderRenderer(fItemType, code);
      fItemType.wSetModule(code, fModule);
      // getValue returns null for a missing tagRootQName, and setQName then fails on indexOf, so
      // that attribute is required; tagRootNs may be absent.
      fModule.setQName(atts.getValue(ATT_TAGROOTQNAME));
      fModule.setNs(atts.getValue(ATT_TAGROOTNS));
    }
    return true;
  }

}
