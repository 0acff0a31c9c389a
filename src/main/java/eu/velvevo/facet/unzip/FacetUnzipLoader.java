/*
 * Creates one FacetUnzip for each module element and registers it on the item type under the
 * element's code attribute; other elements are accepted and ignored.
 */
package eu.velvevo.facet.unzip;

import com.velvevo.m.bdp.facet.FacetLoader;

import org.xml.sax.Attributes;

public class FacetUnzipLoader extends FacetLoader {
  protected FacetUnzip fModule = null;
 
  
  @Override
  protected boolean xStartElement(String uri, String localName, String name, Attributes atts) throws Exception {
    if("module".equals(localName)) {
      String code = atts.getValue("code");
      fModule = new FacetUnzip(fItemType, code);
      fItemType.wSetModule(code, fModule);
    }
    return true;
  }
}
