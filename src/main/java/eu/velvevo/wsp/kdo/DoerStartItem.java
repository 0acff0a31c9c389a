package eu.velvevo.wsp.kdo;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.kdo.doer.DoCtx;
import eu.velvevo.kdo.doer.IDoerPage;
import eu.velvevo.kdo.doer.IDoerStart;
import eu.velvevo.kdo.material.IMaterial;
import eu.velvevo.kdo.util.DoProps;

/**
 * Doer de départ du site d'un item : il déclare la page de la matière racine, produite par le doer
 * de page nommé par la propriété "doer.page" de la publication (par ex.
 * eu.velvevo.wsp.kdo.page.DoerPageScar), sous le chemin de la propriété "page.path" s'il est donné
 * (sinon celui de l'item).
 */
public class DoerStartItem implements IDoerStart {

  public static final String PROP_doerPage = "doer.page";
  public static final String PROP_pagePath = "page.path";

  /**
   * No context setup is needed.
   */
  public void initCtx(IMaterial pRoot, DoCtx pCtx) throws Exception {
  }

  @SuppressWarnings("unchecked")
  public void start(IMaterial pRoot, DoCtx pCtx) throws Exception {
    Object vDoerPage = pCtx.doer((String) pCtx.getGenerator().getProperty(PROP_doerPage));
    // The instanceof test rejects both a missing doer and a doer of another type.
    if (!(vDoerPage instanceof IDoerPage)) throw new ScException("Page doer not found: " + pCtx.getGenerator().getProperty(PROP_doerPage));
    DoProps vProps = null;
    Object vPath = pCtx.getGenerator().getProperty(PROP_pagePath);
    // Without "page.path" no properties are passed, and the page keeps the item's path.
    if (vPath != null) {
      vProps = new DoProps();
      vProps.put("path", vPath);
    }
    pCtx.getSiteMgr().declarePage((IDoerPage<IMaterial>) vDoerPage, pRoot, vProps);
  }
}
