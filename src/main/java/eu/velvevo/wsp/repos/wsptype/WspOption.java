package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.wsp.res.IResMgr;

/**
 * An optional workspace type attached to a master type.
 */
public class WspOption extends WspType implements IWspOptionFull {

  /** La version d'espace de travail de la version master auquelle correspond l'option */
  protected WspType fParent = null;
  /**
   * @param pParent la version d'espace de travail de la version master à laquelle correspond l'option
   * @param pResMgr
   */
  public WspOption(WspType pParent, IResMgr pResMgr) {
    super(pResMgr);
    fParent = pParent;
  }
  
  @Override
  protected String getTagRoot() {
    return "wspOption";
  }
  
  @Override
  public WspType getWspTypeParent() {
    return fParent;
  }
  
  @Override
  public WspType getWspTypeRoot() {
    // Walks up the parents to the topmost type; an option without a parent is its own root.
    return fParent != null ? fParent.getWspTypeRoot() : this;
  }
  
  /**
   * Delegates to the root, so a master and all its options share one content root.
   */
  public ISrcSystem getContentRootSrcSystem() {
    return getWspTypeRoot() == this ? super.getContentRootSrcSystem() : getWspTypeRoot().getContentRootSrcSystem();
  }
  
  /**
   * Setting it through an option changes the root's value.
   */
  public void setContentRootSrcSystem(ISrcSystem pContentRootSrcSystem) {
    if (getWspTypeRoot() == this) super.setContentRootSrcSystem(pContentRootSrcSystem);
    else getWspTypeRoot().setContentRootSrcSystem(pContentRootSrcSystem);
  }
  
  @Override
  public boolean isOption() {
    return true;
  }
  
}
