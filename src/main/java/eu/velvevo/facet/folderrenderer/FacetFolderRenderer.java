/*
 * Builds, on each request, a small XML document made of a header and one empty root element, and
 * serves it as the item's facet content. The loader sets the root name and namespace once, through
 * setQName and setNs, and every later call of buildFolderRenderer reuses them.
 */
package eu.velvevo.facet.folderrenderer;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.serializer.simple.XmlWriterAppendable;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.util.SrcNodeOneShot;

import eu.velvevo.fw.stream.bytes.OutputStreamBlob;

import java.io.OutputStreamWriter;

/**
 * Module qui produit un document XML réduit à sa seule balise racine.
 */
public class FacetFolderRenderer extends Facet {

  /**
   * Taken from the part of the qualified name before the colon; stays null for an unprefixed name
   * or one starting with a colon.
   */
  protected String fPrefix = null;
  protected String fQName = null;
  protected String fNs = null;

  public FacetFolderRenderer(IHItemType itemType, String code) {
    super(itemType, code, null);
  }

  /**
   * Ignores the item and the query: each call renders a fresh blob and wraps a one-shot source
   * around its stream.
   */
  public ISrcNode getFacet(IWspSrc itemSrc, String serviceQuery, HTransformParams transformParams) throws Exception {
    OutputStreamBlob blob = buildFolderRenderer();
    return new SrcNodeOneShot(blob.getInputStream(true));
  }

  public OutputStreamBlob buildFolderRenderer() throws Exception {
    // 1. Allocation du OutputStream de rendu
    OutputStreamBlob blob = new OutputStreamBlob();

    // 2. Ecriture du rendu
    OutputStreamWriter fw = new OutputStreamWriter(blob, "UTF-8");
    XmlWriterAppendable xmlApp = new XmlWriterAppendable(fw);
    xmlApp.writeHeaderXml("UTF-8");
    String prefixForNs;
    if(fNs == null) {
      xmlApp.writeOpenTag(fQName);
    } else {
      // With a prefix sc the root carries an xmlns:sc declaration for fNs; with no prefix fNs
      // becomes the default namespace through a plain xmlns attribute.
      if(fPrefix == null) {
        prefixForNs = "xmlns";
      } else {
        prefixForNs = "xmlns:" + fPrefix;
      }
      xmlApp.writeStartTag(fQName);
      xmlApp.writeAttribute(prefixForNs, fNs);
      xmlApp.writeEndOpenTag();
    }
    xmlApp.writeCloseTag(fQName);
    xmlApp.close();
    
    return blob;
  }
  
  /**
   * Espace de nom du qname de la racine du dossier.
   */
  public void setNs(String p_ns) {
    this.fNs = p_ns;
  }

  public void setQName(String p_qName) {
    fQName = p_qName;
    int posSeparator = p_qName.indexOf(":");
    if(posSeparator > 0) {
      fPrefix = p_qName.substring(0, posSeparator);
    }
  }

}
