package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.helpers.util.SrcNodeNull;

import java.util.List;

/**
 * Nœud d'un arbre de sources : un contenu situé par son uri dans l'arbre (la racine a l'uri "", un
 * enfant de la racine "/nom"), qui permet de naviguer vers les autres nœuds de l'arbre.
 * <br>Un nœud peut désigner un contenu qui n'existe pas encore (statut -1) : createAsFile,
 * createAsFolder ou newOutputStream le créent.
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  /** Aspect identité : le nœud lui-même. */
  public static final ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<ISrcNode>(ISrcNode.class).bijection();

  /** Nœud inexistant, rendu plutôt que null quand rien n'est trouvé. */
  public static final ISrcNode NULL = new SrcNodeNull("");

  /** Nature des objets sur lesquels portent les permissions liées aux nœuds. */
  public static final String PERM_APPLY_ON = "node";

  /**
   * @return l'uri du nœud dans son arbre ("" pour la racine).
   */
  public String getSrcUri();

  /**
   * @return le nom du nœud (dernier segment de son uri).
   */
  public String getSrcName();

  /**
   * @param pUri uri dans l'arbre de ce nœud, résolue depuis sa racine.
   * @return le nœud, même s'il n'existe pas (statut -1).
   */
  public ISrcNode findNodeByUri(String pUri) throws Exception;

  /**
   * @return le nœud enfant de ce nom, même s'il n'existe pas (statut -1).
   */
  public ISrcNode findNodeChild(String pChildName) throws Exception;

  /**
   * @param pList liste à compléter, ou null.
   * @return les nœuds enfants, ou null si ce nœud n'est pas un dossier.
   */
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pList) throws Exception;

  /**
   * Uri sous le nom de l'ancienne interface des sources.
   */
  public default String hGetUri() {
    // Default so implementations need only getSrcUri. Both methods return the same uri unless
    // hGetUri is itself overridden.
    return getSrcUri();
  }

  /**
   * Nom du contenu du nœud (celui de {@link #getSrcName()}).
   */
  public default String getContentName() {
    // Default so nodes need only getSrcName. The content name is then the last segment of the
    // node's uri.
    return getSrcName();
  }
}
