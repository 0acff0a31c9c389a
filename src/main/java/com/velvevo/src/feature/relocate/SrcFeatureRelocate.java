package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.AspectNotFoundException;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.base.SrcNodeContentWrapper;
import com.velvevo.src.helpers.util.SrcNodeConflict;

/**
 * Generation de repr√©sentants qui modifie le scope de leurs origines.
 *
 * Les repr√©sentants peuvent changer leurs chemins virtuels de facon totalement transparente.
 */
public class SrcFeatureRelocate {

  /**
   * Transforme le meme noeud source en une nouvelle racine d'arbre, corrigeant
   * ses URIs / et son chemin interne selon le bon offset.
   *
   * @param treeRootFolderNode
   *          le noeud a transformer.
   * @return
   *          un nouveau noeud.
   */
  public static ISrcNode relocateAsRoot(final ISrcNode treeRootFolderNode) throws Exception {
    // A node can supply its own relocation. Otherwise it is wrapped, and its own uri becomes the
    // empty root.
    IRelocateAsRootAspect aspect = treeRootFolderNode.getAspect(IRelocateAsRootAspect.TYPE);
    if (aspect != null) return aspect.relocateAsRoot();
    return new RelocateRootWrapper(treeRootFolderNode);
  }

  /**
   * Transforme le meme noeud source en une racine de sous-arbre, corrigeant
   * ses URIs nominals / et son chemin.
   *
   * @param treeSubRootfolderNode
   *          le noeud de reference (existant dans l'arbre de travail).
   * @param treeRootUri
   *          l'URI de la racine du sous-arbre
   * @return
   *          un nouveau noeud.
   */
  public static ISrcNode relocateAsSubTree(final ISrcNode treeSubRootfolderNode, final String treeRootUri) throws Exception {
    final IRelocateAsSubTreeAspect aspect = treeSubRootfolderNode.getAspect(IRelocateAsSubTreeAspect.TYPE);
    if (aspect != null) return aspect.relocateAsSubTree(treeRootUri);
    return new RelocateSubTreeWrapper(treeSubRootfolderNode, treeRootUri);
  }

  /**
   * Relocalise un noeud comme enfant d'un autre noeud.
   *
   * @param childToRelocate
   *          le noeud a relocal√©
   * @param parentSrcNode
   *          le noeud parent relocate.
   * @param childUri
   *          l'URI de destination
   *
   * @return
   *         Un noeud relocaliser
   */
  public static ISrcNode relocateAsChild(final ISrcNode childToRelocate, final ISrcNode parentSrcNode, final String childUri) throws Exception {

    // The parent aspect is checked first, so no child is relocated when the parent cannot record
    // it.
    final IRelocateParentAspect relocateParentAspect = parentSrcNode.getAspect(IRelocateParentAspect.TYPE);
    if (relocateParentAspect == null) {
      throw new AspectNotFoundException("IRelocateParent not implemented for " + parentSrcNode);
    }
    final IRelocateAsChildAspect relocateAsChildAspect = childToRelocate.getAspect(IRelocateAsChildAspect.TYPE);
    ISrcNode res = null;
    if (relocateAsChildAspect != null) res = relocateAsChildAspect.relocateAsChild(parentSrcNode, childUri);
    // A missing child aspect and a null result both end here.
    if (res == null) {
      // S√©curit√©: nous arretons la si le noeud Relocate Child Wrapper n'est pas implementÈ.
      throw new Exception("Relocate child Wrapper not implemented.");
    }

    // The relocated child is registered on the parent under childUri only after it was built.
    relocateParentAspect.setRelocatedChild(res, childUri);
    return res;
  }

  /**
   * Represente un noeud dont les URIs sont a nouvelle racine d'arbre a partir d'un offset.
   */
  protected static class RelocateSubTreeWrapper extends RelocateRootWrapper {

    protected String fRootTreeUri;

    public RelocateSubTreeWrapper(final ISrcNode srcNode, final String rootTreeUri) {
      super(srcNode);
      fRootTreeUri = rootTreeUri;
      fUri = rootTreeUri;
    }

    /**
     * Pour la creation des noeuds wrappes du sous-arbre.
     *
     * @param srcNode
     *          le noeud autour du quel se trouve le wrapper.
     * @param subSrcRootUri
     *          le root en absolute de la subtree
     * @param rootTreeUri
     *          l'URI de la racine du sous-arbre relocalise
     * @param wrapperUri
     *          l'URI du wrapper
     */
    protected RelocateSubTreeWrapper(final ISrcNode srcNode, final String subSrcRootUri, final String rootTreeUri, final String wrapperUri) {
      super(srcNode, subSrcRootUri, wrapperUri);
      fRootTreeUri = rootTreeUri;
    }

    @Override
    protected ISrcNode xCreateSrcNode(final ISrcNode srcNode) {
      // A sub node outside fSubSrcRootUri gets the out-of-scope marker instead of a wrapper.
      final String relocatedUri = xSubUri2Uri(srcNode.getSrcUri());
      if (relocatedUri == null) {
        return SrcNodeConflict.URI_OUT_OF_SCOPE;
      }
      return new RelocateSubTreeWrapper(srcNode, fSubSrcRootUri, fRootTreeUri, relocatedUri);
    }

    @Override
    protected ISrcNode xCreateSrcNode(final ISrcNode srcNode, final String backUri) {
      // backUri is already in the relocated tree, so it is used without mapping.
      return new RelocateSubTreeWrapper(srcNode, fSubSrcRootUri, fRootTreeUri, backUri);
    }

    @Override
    protected String xUri2SubUri(final String uri) {
      // Example: fRootTreeUri "/r" and fSubSrcRootUri "/s/x" turn "/r/a" into "/s/x/a". Uris
      // outside "/r" give null.
      if (!SrcFeatureUris.isAncestorOrSameUri(fRootTreeUri, uri)) return null;
      return fSubSrcRootUri.concat(uri.substring(fRootTreeUri.length()));
    }

    @Override
    protected String xSubUri2Uri(final String subUri) {
      if (!SrcFeatureUris.isAncestorOrSameUri(fSubSrcRootUri, subUri)) return null;
      // The inverse: "/s/x/a" becomes "/r/a", and uris outside "/s/x" give null.
      return fRootTreeUri.concat(subUri.substring(fSubSrcRootUri.length()));
    }

    @Override
    protected String xPath2SubPath(final String uri) {
      // Only absolute paths are remapped. Relative paths resolve against the wrapped node as they
      // are.
      if (SrcFeaturePaths.isPathAbsolute(uri)) return xUri2SubUri(uri);
      else
        return uri;
    }

    @Override
    protected boolean xControlPathContext(final String path, final String nouri, final boolean virtual) throws Exception {
      // An absolute path outside the relocated root is refused before any scope check.
      if (SrcFeaturePaths.isPathAbsolute(path) && !SrcFeatureUris.isAncestorOrSameUri(fRootTreeUri, path)) return false;
      // The scope is checked on the context uri without its fRootTreeUri prefix.
      return SrcFeaturePaths.checkPathScope(path, nouri.substring(fRootTreeUri.length()), virtual);
    }
  }

  /**
   * Transforme un noeud comme une racine absolue depuis une sous source.
   */
  protected static class RelocateRootWrapper extends SrcNodeContentWrapper implements IRelocateAsRootAspect, IRelocateAsSubTreeAspect {

    /** L'URI de la racine au sein de la sous source */
    protected String fSubSrcRootUri;
    /** L'URI de ce noeud dans l'arbre relocalise */
    protected String fUri;

    public RelocateRootWrapper(final ISrcNode srcNode) {
      super(srcNode);
      // The node's own uri becomes the prefix stripped from every sub uri: with "/a/b", the sub
      // uri "/a/b/c" is seen as "/c".
      fSubSrcRootUri = srcNode.getSrcUri();
      fUri = "";
    }

    protected RelocateRootWrapper(final ISrcNode srcNode, final String unirelocatedRoot, final String relocateUri) {
      super(srcNode);
      fSubSrcRootUri = unirelocatedRoot;
      fUri = relocateUri;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object getAspectForThis(final ISrcAspectDef def) throws Exception {
      // This wrapper answers both relocation aspects itself. Relocating it again then wraps the
      // underlying node, not this wrapper.
      if (def == IRelocateAsRootAspect.TYPE) return this;
      if (def == IRelocateAsSubTreeAspect.TYPE) return this;
      return super.getAspectForThis(def);
    }

    /**
     * Les aspects capables de resoudre des chemins ne sont pas repris de la sous source : ils peuvent Ítre
     * incorrects dans le chemin relocate.
     */
    @Override
    protected boolean isAspectFromSubSourceAllowed(final ISrcAspectDef def) throws Exception {
      // Path-resolving aspects are refused because they would resolve paths in the sub source, not
      // the relocated tree.
      if (def.canResolvePath()) return false;
      return super.isAspectFromSubSourceAllowed(def);
    }

    /**
     * Les contenus sont retournes tels quels, seuls les noeuds sont wrappes.
     */
    @Override
    protected ISrcContent xCreateSrcContent(final ISrcContent child) {
      return child;
    }

    @Override
    protected ISrcNode xCreateSrcNode(final ISrcNode child) {
      final String relocatedUri = xSubUri2Uri(child.getSrcUri());
      if (relocatedUri == null) {
        return SrcNodeConflict.URI_OUT_OF_SCOPE;
      }
      return new RelocateRootWrapper(child, fSubSrcRootUri, relocatedUri);
    }

    protected ISrcNode xCreateSrcNode(final ISrcNode child, final String backUri) {
      return new RelocateRootWrapper(child, fSubSrcRootUri, backUri);
    }

    protected String xUri2SubUri(final String uri) {
      // The root wrapper maps every uri with no scope check, so it never returns null. Only the
      // subtree override can.
      return fSubSrcRootUri.concat(uri);
    }

    protected String xPath2SubPath(final String uri) {
      if (SrcFeaturePaths.isPathAbsolute(uri)) return fSubSrcRootUri.concat(uri);
      else
        return uri;
    }

    protected String xSubUri2Uri(final String subUri) {
      // subUri is expected to start with fSubSrcRootUri, since only the prefix length is cut.
      return subUri.substring(fSubSrcRootUri.length());
    }

    /**
     * Controle que le chemin reste dans le scope de son contexte.
     *
     * @param path
     *          le chemin √† controller
     * @param uri
     *          le contexte de path.
     * @param descendant
     *          flag de descendance.
     */
    protected boolean xControlPathContext(final String path, final String uri, final boolean descendant) throws Exception {
      return SrcFeaturePaths.checkPathScope(path, uri, descendant);
    }

    @Override
    public String getSrcUri() {
      return fUri;
    }

    @Override
    public ISrcContent findContentByUri(final String uri) throws Exception {
      final String subUri = xUri2SubUri(uri);
      if (subUri == null) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      return getSubSrcNode().findContentByUri(subUri);
    }

    @Override
    public ISrcNode findNodeByUri(final String uri) throws Exception {
      final String subUri = xUri2SubUri(uri);
      if (subUri == null) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      // The requested uri is passed back as the wrapper's uri, so it need not be mapped back.
      return xCreateSrcNode(getSubSrcNode().findNodeByUri(subUri), uri);
    }

    @Override
    public ISrcContent findContentByPath(final String path, final boolean descendant) throws Exception {
      // The path is checked against this node's relocated uri before it is mapped to the sub
      // source.
      if (!xControlPathContext(path, fUri, descendant)) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      final String subPath = xPath2SubPath(path);
      if (subPath == null) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      return super.findContentByPath(subPath, descendant);
    }

    @Override
    public ISrcNode findNodeByPath(final String path, final boolean descendant) throws Exception {
      if (!xControlPathContext(path, fUri, descendant)) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      final String subPath = xPath2SubPath(path);
      if (subPath == null) return SrcNodeConflict.URI_OUT_OF_SCOPE;
      return super.findNodeByPath(subPath, descendant);
    }

    @Override
    public ISrcNode relocateAsRoot() throws Exception {
      // getSubSrcNode unwraps this node, so wrappers never nest.
      return new RelocateRootWrapper(getSubSrcNode());
    }

    @Override
    public ISrcNode relocateAsSubTree(String rootTreeUri) throws Exception {
      return new RelocateSubTreeWrapper(getSubSrcNode(), rootTreeUri);
    }
  }
}
