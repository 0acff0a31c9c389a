package com.velvevo.m.bdp.module.genitem;

import com.velvevo.m.bdp.item.IHItem;

import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.objecttype.IItemType;

/**
 * Face eu.velvevo.wsp.item d'un item du référentiel, donnée aux modules de génération qui
 * remplissent un IItem : elle porte l'uri, le titre, le workspace et le type de l'item, et les
 * problèmes de contenu que le module y ajoute vont aussi à l'item du référentiel.
 */
public class HItemView extends Item {

  protected IHItem fItem = null;

  public HItemView(IHItem pItem) {
    super(pItem.hGetWorkspace(), pItem.getUri(), null);
    fItem = pItem;
    fTitle = pItem.hGetTitle();
    // The item type is copied only when the repository item's type is also an IItemType; otherwise
    // fItemType keeps what the superclass set.
    if (pItem.hGetItemType() instanceof IItemType) fItemType = (IItemType) pItem.hGetItemType();
  }

  /** L'item du référentiel que cette face remplit. */
  public IHItem hGetItem() {
    return fItem;
  }

  @Override
  public IItemProblem addContentError(String pCode, String pMessage, String pContent) {
    // A problem is recorded twice, on the repository item and in this view's own list, and the
    // view's problem is returned.
    fItem.hAddContentError(pCode, pMessage, pContent);
    return super.addContentError(pCode, pMessage, pContent);
  }

  @Override
  public IItemProblem addContentWarning(String pCode, String pMessage, String pContent) {
    fItem.hAddContentWarning(pCode, pMessage, pContent);
    return super.addContentWarning(pCode, pMessage, pContent);
  }
}
