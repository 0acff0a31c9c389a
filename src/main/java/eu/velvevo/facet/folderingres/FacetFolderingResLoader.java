/*
 * Reads module declarations and registers a FacetFolderingRes for each module element, configured
 * with its root tag name and namespace from that element's attributes.
 */
package eu.velvevo.facet.folderingres;

import eu.velvevo.facet.folderrenderer.FacetFolderRendererLoader;

import org.xml.sax.Attributes;

public class FacetFolderingResLoader extends FacetFolderRendererLoader {

  /**
   * Shadows the parent's field, so only this one receives the created module.
   */
  protected FacetFolderingRes fModule = null;
  
  @Override
  protected boolean xStartElement(String namespaceURI, String localName, String name, Attributes atts) throws Exception {
    if("module".equals(localName)) {
      String code = atts.getValue("code");
      fModule = new FacetFolderingRes(fItemType, code);
      fItemType.wSetModule(code, fModule);
      fModule.setQName(atts.getValue(ATT_TAGROOTQNAME));
      fModule.setNs(atts.getValue(ATT_TAGROOTNS));
    }
    return true;
  }

}
