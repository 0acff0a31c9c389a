package eu.velvevo.facet.folderingres;

import com.velvevo.m.bdp.item.IWspSrc;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.s.co.transform.HTransformParams;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.facet.folderrenderer.FacetFolderRenderer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Module qui prend pour chaque item sa ressource principale transformée en dossier
 */
public class FacetFolderingRes extends FacetFolderRenderer {

  public FacetFolderingRes(IHItemType itemType, String code) {
    super(itemType, code);
  }

  /**
   * Only an item whose content status is 1 gets wrapped. Any other node, including a non-item
   * node, is returned unchanged.
   */
  @Override
  public ISrcNode getFacet(IWspSrc itemSrc, String serviceQuery, HTransformParams transformParams) throws Exception {
    // On vérifie que cet item a bien une ressource
    if(itemSrc.getWspNodeType()==IWspSrc.WspNodeType.item && itemSrc.getContentStatus() == 1) {
      // On crée la source de rendu
      return new XSourceMono2Multi(itemSrc);
    } else {
      return itemSrc;
    }
  }

  /**
   * Présente la 1er sous-source sous forme de dossier.
   * Le flux du contenu de la 1er source est le flux du module de rendu associé à :folderRenderer.
   */
  public class XSourceMono2Multi extends SrcNodeWrapper {

    public XSourceMono2Multi(IWspSrc itemSrc) {
      super(itemSrc);
    }

    /**
     * Content-reading aspects are never taken from the sub-source, so the stream comes from
     * newInputStream below rather than from the wrapped item.
     */
    @Override
    protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef aspectDef) throws Exception {
      if(aspectDef.canReadContent()) { // On évite de lire l' accès au flux de la source (il ne sera pas mis en cache !).
        return false;
      }
      return super.isAspectFromSubSourceAllowed(aspectDef);
    }

    /**
     * The wrapper reports status 2, while getFacet only wraps sources with status 1.
     */
    @Override
    public int getContentStatus() throws Exception {
      return 2;
    }

    @Override
    public List<String> listChildrenNames(List<String> list, int flags) throws Exception {
      // The list may be null. The wrapped source's name is always appended after any names already
      // present.
      if(list == null) {
        list = new ArrayList<>();
      }
      list.add(((IWspSrc) fSubSrcContent).getSrcName());
      return list;
    }

    /**
     * primaryContent is ignored. The root-only XML is rebuilt on every call.
     */
    @Override
    public InputStream newInputStream(boolean primaryContent) throws Exception {
      return buildFolderRenderer().getInputStream(true);
    }

    /**
     * Sub-sources are exposed as they are, without wrapping.
     */
    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode subSource) throws Exception {
      return subSource;
    }

  }

}
