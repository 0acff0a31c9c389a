package com.velvevo.src.helpers.base;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Passes every ISrcContent call to the wrapped content. Aspects come from the wrapper first, then
 * from the sub-source only where allowed.
 */
public abstract class SrcContentWrapper implements ISrcContent {

  protected ISrcContent fSubSrcContent = null;

  public SrcContentWrapper(ISrcContent pSubSrcContent) {
    super();
    fSubSrcContent = pSubSrcContent;
  }

  public <T> T getAspect(ISrcAspectDef<T> pType) throws Exception {
    // An aspect the wrapper provides takes precedence over the sub-source's.
    Object vResult = getAspectForThis(pType);
    if (vResult != null)
      return (T) vResult;
    // A refused aspect gives null rather than the sub-source's. Callers then cannot reach the
    // inner content or node around the wrapper.
    if (isAspectFromSubSourceAllowed(pType))
      return fSubSrcContent.getAspect(pType);
    return null;
  }

  /**
   * Intercepte des aspects du wrapper
   * 
   * @param pType
   * @return l'aspect fourni par le wrapper, ou null
   */
  protected Object getAspectForThis(ISrcAspectDef pType) throws Exception {
    // Par defaut seul ISrcContent (ou l'identité) est exposé
    if (pType == ISrcContent.TYPE)
      return this;
    return null;
  }

  /**
   * Les aspects de subsource sont-ils autorisés ou non
   * 
   * @param pType
   * @return true si l'aspect peut être demandé à la subsource
   */
  protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pType)
      throws Exception {
    // Bijection aspects are always refused.
    if (pType.isBijection())
      return false;
    // on n'autorise que les aspects qui n'instancient ni contenu ni noeud
    return (pType.canInstantiateSrcContent() || pType.canInstantiateSrcNode()) ? false : true;
  }

  /**
   * Despite the name, this returns the wrapped content as given, node or not.
   */
  public ISrcContent getSubSrcNode() {
    return fSubSrcContent;
  }

  /**
   * Plain delegation from here on. A null sub-source makes each call throw.
   */
  public String getContentType() throws Exception {
    return getSubSrcNode().getContentType();
  }

  public InputStream newInputStream(boolean pBuffered) throws Exception {
    return getSubSrcNode().newInputStream(pBuffered);
  }

  public long getLastModif() throws Exception {
    return getSubSrcNode().getLastModif();
  }

  public long getLastModifWithChildren() throws Exception {
    return getSubSrcNode().getLastModifWithChildren();
  }

  public List<String> listChildrenNames(List<String> pList, int pContentStatus) throws Exception {
    return getSubSrcNode().listChildrenNames(pList, pContentStatus);
  }

  public OutputStream newOutputStream(boolean pBuffered) throws Exception {
    return getSubSrcNode().newOutputStream(pBuffered);
  }

  public int getContentSize() throws Exception {
    return getSubSrcNode().getContentSize();
  }

  public int getContentStatus() throws Exception {
    return getSubSrcNode().getContentStatus();
  }

  public boolean createAsFile() throws Exception {
    return getSubSrcNode().createAsFile();
  }

  public boolean createAsFolder() throws Exception {
    return getSubSrcNode().createAsFolder();
  }

  public boolean removeSrc() throws Exception {
    return getSubSrcNode().removeSrc();
  }
}
