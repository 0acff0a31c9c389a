package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.base.SrcContentWrapper;

import eu.velvevo.fw.mime.MimeMgr;

/**
 * Contenu dont le type est forcé quand la sous-source n'en donne pas : le type mime est déduit de
 * l'extension du nom du nœud, à défaut "application/octet-stream".
 */
public class SrcNodeForcedContentType extends SrcContentWrapper {

  public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

  public SrcNodeForcedContentType(ISrcContent pSubSrcContent) {
    super(pSubSrcContent);
  }

  @Override
  public String getContentType() throws Exception {
    String vType = super.getContentType();
    // The sub-content's own type always wins. The node name is consulted only when no type is
    // given.
    if (vType != null) return vType;
    ISrcNode vNode = fSubSrcContent.getAspect(ISrcNode.TYPE);
    // If there is no ISrcNode aspect or the extension is unknown, vType stays null and
    // DEFAULT_CONTENT_TYPE is returned.
    if (vNode != null) vType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vNode.getSrcName());
    return vType != null ? vType : DEFAULT_CONTENT_TYPE;
  }
}
