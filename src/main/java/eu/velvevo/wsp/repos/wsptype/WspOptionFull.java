package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.wsp.res.IResMgr;

/**
 * Option d'un type de wsp complet ({@link WspTypeFull}), rattachée au type qu'elle complète.
 */
public class WspOptionFull extends WspTypeFull implements IWspOptionFull {

  /** Le type (ou l'option) auquel s'applique cette option */
  protected WspTypeFull fParent;

  public WspOptionFull(WspTypeFull pParent, IResMgr pResMgr) {
    super(pResMgr);
    fParent = pParent;
  }

  @Override
  protected String getTagRoot() {
    return "wspOption";
  }

  public WspTypeFull getWspTypeParent() {
    return fParent;
  }

  /**
   * Le type racine, en remontant les parents ; une option sans parent est sa propre racine.
   */
  @Override
  public WspTypeFull getWspTypeRoot() {
    // Recursive up the parents; the chain must have no cycle or this never ends.
    return fParent != null ? fParent.getWspTypeRoot() : this;
  }

  /**
   * Le type et ses options partagent la racine du contenu : celle du type racine.
   */
  @Override
  public ISrcSystem getContentRootSrcSystem() {
    WspTypeFull vRoot = getWspTypeRoot();
    // Only the root type holds the content root; an option's own field is used only when it is its
    // own root.
    return vRoot != this ? vRoot.getContentRootSrcSystem() : fContentRootSrcSystem;
  }

  @Override
  public void setContentRootSrcSystem(ISrcSystem pContentRootSrcSystem) {
    WspTypeFull vRoot = getWspTypeRoot();
    // Setting it on an option sets it on the root, so the type and all its options see the same
    // value.
    if (vRoot != this) vRoot.setContentRootSrcSystem(pContentRootSrcSystem);
    else fContentRootSrcSystem = pContentRootSrcSystem;
  }

  @Override
  public boolean isOption() {
    // Kept in the class: a method inherited from a superclass would take precedence over the
    // IWspOptionFull default.
    return true;
  }

}
