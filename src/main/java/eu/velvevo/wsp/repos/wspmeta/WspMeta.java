package eu.velvevo.wsp.repos.wspmeta;

import com.velvevo.serializer.simple.IXmlWriter;

import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * Métadonnées d'un wsp, le contenu de son fichier .wspmeta : le type du wsp et ses options.
 */
public class WspMeta {

  protected IWspTypeInst fWspType;

  public IWspTypeInst getWspType() {
    return fWspType;
  }

  public void setWspType(IWspTypeInst pWspType) {
    fWspType = pWspType;
  }

  /**
   * Ecrit le document .wspmeta : l'élément wspType et ses options.
   */
  public void writeXml(IXmlWriter pWriter) throws Exception {
    // The document's root is the wspType element, so there is nothing to write without a type.
    if (fWspType == null) throw new IllegalStateException("No wspType in this wspMeta");
    fWspType.writeXml(pWriter);
  }

}
