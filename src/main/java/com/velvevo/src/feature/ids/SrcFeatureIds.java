package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.aspect.AspectNotFoundException;

/**
 * Static helpers that turn ids and uri references into contents, nodes or uris through the aspects
 * of the given server or node. A null id or reference never reaches an aspect.
 */
public class SrcFeatureIds {

  /** Préfixe des ids de contenu. */
  public static final String CTID_PREFIX = "ctid:";

  /**
   * Retrouver un ISrcContent d'un ISrcServer d'après son Id.
   * @param pId l'Id smartId.
   * @return null si l'Id est null, sinon retourne l'ISrcContent identifié par cette Id.
   * @throws Exception
   */
  public static ISrcContent findContentById(ISrcServer pFromServer, String pId) throws Exception {
    // A null id gives null here, whereas findNodeById gives back the context node.
    if (pId == null) return null;
    // The direct lookup is preferred and the uri lookup is the fallback. When neither aspect
    // exists, the exception names the preferred one.
    IFindContentByIdAspect aspectFindContent = pFromServer.getAspect(IFindContentByIdAspect.TYPE);
    if(aspectFindContent != null) return aspectFindContent.findContentById(pId);
    IFindUriByIdAspect aspectFindUri = pFromServer.getAspect(IFindUriByIdAspect.TYPE);
    if (aspectFindUri != null) return pFromServer.findContentByUri(aspectFindUri.findUriById(pId));
    throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
  }

  /**
   * Retrouver un ISrcNode dont l'Uri est inconnu, connaissant son Id.
   * @param pId l'Id smartId.
   * @return le nœud de contexte si l'Id est null, sinon l'ISrcNode identifié par cette Id, ou null si aucune uri n'est associée à l'Id.
   * @throws Exception
   */
  public static ISrcNode findNodeById(ISrcNode pFromContextNode, String pId) throws Exception {
    // A null id resolves to the context node itself, not to null.
    if (pId == null) return pFromContextNode;
    IFindNodeByIdAspect aspectFindNode = pFromContextNode.getAspect(IFindNodeByIdAspect.TYPE);
    if(aspectFindNode != null) return aspectFindNode.findNodeById(pId);
    IFindUriByIdAspect aspectFindUri = pFromContextNode.getAspect(IFindUriByIdAspect.TYPE);
    if (aspectFindUri != null) {
      String uri = aspectFindUri.findUriById(pId);
      // An id with no uri gives null rather than a lookup of a null uri.
      return (uri != null )? pFromContextNode.findNodeByUri(uri) : null;
    }
    throw new AspectNotFoundException(IFindNodeByIdAspect.class.getName());
  }

  /**
   * Retrouver l'Uri d'un noeud identifié par une certaine smartId.
   * @param pId l'Id smartId.
   * @return l'uri ou null si l'Id est null.
   * @throws Exception
   */
  public static String findUriById(ISrcServer pFromServer, String pId) throws Exception{
    if (pId == null) return null;
    IFindUriByIdAspect aspect = pFromServer.getAspect(IFindUriByIdAspect.TYPE);
    if(aspect != null) return aspect.findUriById(pId);
    throw new AspectNotFoundException(IFindUriByIdAspect.class.getName());
  }

  /**
   * Trouver un ISrcContent connaissant une référence d'Uri, la référence d'Uri peut être une id smartId.
   * @param pId l'Id smartId.
   * @return L'ISrcContent associé à l'Id ou à l'Uri ou null si l'id vaut null.
   * @throws Exception
   */
  public static ISrcContent findContentByRefUri(ISrcServer pFromServer, String pId) throws Exception {
    if (pId == null) return null;
    // Only refs starting with IIdAspect.ID_PREFIX go through the id aspects; anything else is
    // taken as a uri as it stands.
    if (isSrcId(pId)) {
      IFindContentByIdAspect aspectFindContent = pFromServer.getAspect(IFindContentByIdAspect.TYPE);
      if(aspectFindContent != null) return aspectFindContent.findContentById(pId);
      IFindUriByIdAspect aspectFindUri = pFromServer.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return pFromServer.findContentByUri(aspectFindUri.findUriById(pId));
      throw new AspectNotFoundException(IFindContentByIdAspect.class.getName());
    } else {
      return pFromServer.findContentByUri(pId);
    }
  }

  /**
   * Trouver un ISrcNode connaissant une référence d'Uri, la référence d'Uri peut être une Id smartId.
   * 
   * @param pId l'Id smartId.
   * @return ISrcNode associé à l'Id ou à l'Uri, ou le nœud de contexte si pId == null.
   * @throws Exception
   */
  public static ISrcNode findNodeByRefUri(ISrcNode pFromContextNode, String pId) throws Exception {
    // Same null rule as findNodeById: the context node comes back.
    if (pId == null) return pFromContextNode;
    if (isSrcId(pId)) {
      IFindNodeByIdAspect aspectFindNode = pFromContextNode.getAspect(IFindNodeByIdAspect.TYPE);
      if(aspectFindNode != null) return aspectFindNode.findNodeById(pId);
      IFindUriByIdAspect aspectFindUri = pFromContextNode.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return pFromContextNode.findNodeByUri(aspectFindUri.findUriById(pId));
      throw new AspectNotFoundException(IFindNodeByIdAspect.class.getName());
    } else {
      return pFromContextNode.findNodeByUri(pId);
    }
  }

  /**
   * Transformer un refUri en Uri.
   * @param pId l'Id smartId.
   * @return L'uri associée à l'Id ou au refUri.
   * @throws Exception
   */
  public static String findUriByRefUri(ISrcServer pFromServer, String pId) throws Exception{
    if (pId == null) return null;
    if (isSrcId(pId)) {
      IFindUriByIdAspect aspectFindUri = pFromServer.getAspect(IFindUriByIdAspect.TYPE);
      if (aspectFindUri != null) return aspectFindUri.findUriById(pId);
      throw new AspectNotFoundException(IFindUriByIdAspect.class.getName());
    } else {
      // Not an id: the ref is already a uri and is returned unchanged.
      return pId;
    }
  }  
 
  /**
   * Récupérer une Id dans une ISrcNode si elle est déjà écrite.
   * 
   * @param pFromNode la node dans laquelle on veut récupérer l'Id.
   * @return L'id de la node ou null.
   * 
   */
  public static String getSrcId(ISrcContent pFromNode) throws Exception  {
    IIdAspect aspectId = pFromNode.getAspect(IIdAspect.TYPE);
    // false asks the aspect not to create an id; getOrCreateSrcId passes true.
    if (aspectId != null) return aspectId.getSrcId(false);
    return null;
  }
  /**
   * Cette méthode fonctionne comme SrcFeatureIds.getSrcId mais demande en plus la création de l'id si elle n'est pas définie.
   * 
   */
  public static String getOrCreateSrcId(ISrcContent pFromContent) throws Exception {
    IIdAspect aspectId = pFromContent.getAspect(IIdAspect.TYPE);
    // Still null when the content has no id aspect, so callers must handle null even here.
    if (aspectId != null) return aspectId.getSrcId(true);
    return null;
  }

  /**
   * Référence d'un nœud : son id s'il en a une, sinon son uri.
   * @param pNode le nœud.
   * @return l'id smartId du nœud ou son uri.
   */
  public static String getRefUri(ISrcNode pNode) throws Exception {
    // The result is accepted by findNodeByRefUri: an id goes through the id aspects, and a uri is
    // looked up directly.
    String vId = getSrcId(pNode);
    return vId != null ? vId : pNode.getSrcUri();
  }

  /**
   * Trouver un ISrcNode connaissant son id de contenu ("ctid:...", voir {@link ICtIdAspect}) ou une référence d'Uri.
   * @param pRef un id de contenu, une Id smartId ou un Uri.
   * @return le nœud, null si aucun nœud ne porte l'id de contenu.
   */
  public static ISrcNode findNodeByCtIdOrRefUri(ISrcNode pFromContextNode, String pRef) throws Exception {
    // Null and refs without the "ctid:" prefix fall back to findNodeByRefUri, so a null ref yields
    // the context node.
    if (pRef == null || !pRef.startsWith(CTID_PREFIX)) return findNodeByRefUri(pFromContextNode, pRef);
    IFindNodeByCtIdAspect aspectFindNode = pFromContextNode.getAspect(IFindNodeByCtIdAspect.TYPE);
    if (aspectFindNode != null) return aspectFindNode.findNodeByCtId(pRef);
    throw new AspectNotFoundException(IFindNodeByCtIdAspect.class.getName());
  }

  /**
   * Extraire la valeur d'un id de contenu.
   * @param pSrcCtId l'id de contenu ("ctid:" suivi de sa valeur).
   * @return la valeur.
   */
  public static final String extractCtIdValueFromSrcCtId(String pSrcCtId){
    if (pSrcCtId==null) return null;
    // The prefix is not checked, only cut by its length: "ctid:abc" gives "abc".
    return pSrcCtId.substring(CTID_PREFIX.length());
  }

  /**
   * Identifier si une référence de noeud correspond à une id smartId.
   * @param pRef un Uri ou un Id smartId.
   * @return true si pRef commence par une ancre smartId.
   */
  public static boolean isSrcId(String pRef){
    // Null is never an id.
    return (pRef!=null && pRef.startsWith(IIdAspect.ID_PREFIX));
  }

  /**
   * Extraire l'identifiant logique à partir du l'Id smartId.
   * @param pSrcId l'Id smartId.
   * @return l'identifiant interne.
   */ 
  public static final String extractIdValueFromSrcId(String pSrcId){
    if (pSrcId==null) return null;
    // The prefix is cut by length without a check; buildSrcIdFromIdValue is the inverse.
    return pSrcId.substring(IIdAspect.ID_PREFIX.length());
  }

  /**
   * Construire l'Id smartId à partir d'un identifiant interne.
   * @param pIdValue l'identifiant interne.
   * @return l'Id smartId.
   */
  public static final String buildSrcIdFromIdValue(String pIdValue){
    if (pIdValue==null) return null;
    return IIdAspect.ID_PREFIX + pIdValue;
  }
}
