package com.velvevo.src.aspect;

/**
 * Définition d'un aspect : la clé passée à {@link ISrcAspectable#getAspect(ISrcAspectDef)}, avec le
 * type de l'objet rendu et ce que cet objet permet (lire, écrire, résoudre des chemins, produire
 * d'autres contenus ou nœuds). Les wrappers s'appuient sur ces indications pour décider s'ils peuvent
 * reprendre l'aspect de leur sous-source, et les wrappers de droits pour vérifier les droits requis.
 * <br>Les définitions sont des singletons comparés par identité (==).
 */
public interface ISrcAspectDef<T> {

  /**
   * Classe (ou interface) de l'objet rendu par getAspect.
   */
  Class<T> getAspectClass();

  /**
   * Vrai si l'aspect est l'identité de l'objet qui le rend (ISrcContent, ISrcNode, ISrcServer) : il
   * n'est jamais repris d'une sous-source, il désignerait un autre objet.
   */
  boolean isBijection();

  /**
   * Wrappers read these flags to decide whether they may take the aspect from a sub-source. Any
   * read flag makes rightsToCheck include 1.
   */
  boolean canReadContent();

  boolean canReadMeta();

  boolean canReadProperties();

  /**
   * Write flag. It and write-properties both make rightsToCheck include 4.
   */
  boolean canWriteContent();

  /**
   * Vrai si l'aspect résout des chemins ou des ids en uris de l'arbre d'où il provient.
   */
  boolean canResolvePath();

  /**
   * Vrai si l'aspect donne accès à d'autres contenus que celui qui le rend.
   */
  boolean canInstantiateSrcContent();

  /**
   * Vrai si l'aspect donne accès à d'autres nœuds que celui qui le rend.
   */
  boolean canInstantiateSrcNode();

  /**
   * Droits (masque de {@link com.velvevo.src.feature.rights.IAccessRightsAspect#getRights()}) à
   * détenir sur le contenu pour obtenir cet aspect : 1 pour un aspect qui lit, 4 pour un aspect qui
   * écrit, 0 sinon.
   */
  int rightsToCheck();
}
