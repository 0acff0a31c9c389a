/*
 * Exposes the content of an item's zip archive as a source tree, positioned at the path given by
 * the uriInZip transform parameter.
 */
package eu.velvevo.facet.unzip;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeFrontEnd;
import com.velvevo.src.zip.UnzipTransformSrcServer;

public class FacetUnzip extends Facet {
  public static final String PARAM_URIINZIP = "uriInZip";

  public FacetUnzip(IHItemType itemType, String code) {
    super(itemType, code, null);
  }

  public ISrcNode getFacet(final IWspSrc src, final String serviceQuery, final HTransformParams params) throws Exception {
    UnzipTransformSrcServer xSrc = new UnzipTransformSrcServer(src);
    String uriInZip = params.hGetValueParam(PARAM_URIINZIP);
    // An absent parameter becomes the empty path rather than null before the front end is built.
    return new SrcNodeFrontEnd(xSrc, uriInZip == null ? "" : uriInZip);
  }

}
