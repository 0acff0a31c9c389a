package com.velvevo.s.co.source;

import java.util.List;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * Une source : un élément adressé par une uri dans un système de sources, qui sait trouver les
 * sources voisines par chemin relatif ou absolu, et résoudre les uri et entités des documents XML
 * qu'elle contient.
 */
public interface IHSource extends IHSourceElem, EntityResolver, URIResolver {

  /** Source inexistante : les recherches retournent NULL. */
  IHSource NULL = (IHSource) IHSourceElem.NULL;

  /** Source désignée par pUri, relatif à cette source (absolu depuis la racine s'il commence par '/'). */
  IHSource hFindSource(String pUri) throws Exception;

  /** Source désignée par pUri, relatif au dossier de cette source. */
  IHSource hFindSourceFromFile(String pUri) throws Exception;

  /** Source dont la racine est l'élément désigné par pUri. */
  IHSource hFindRootSource(String pUri) throws Exception;

  /**
   * Like hFindSource, but returns the element itself, whether file or folder.
   */
  IHSourceElem hFindElemByPath(String pPath) throws Exception;

  IHSourceElem hFindElemByPathFromFile(String pPath) throws Exception;

  IHSourceElem hFindElemByUri(String pUri) throws Exception;

  /** Ajoute à pList les sources enfants ; retourne -1 si la source n'existe pas. */
  int hListSourceChilds(List pList) throws Exception;

  /**
   * Same as hListSourceChilds(List), but keeps only the children that pFilter accepts.
   */
  int hListSourceChilds(List pList, IHSourceFilter pFilter) throws Exception;

  String hGetUri();

  String hGetName();

  String hGetSystemId();

  /**
   * Resolver used for alias prefixes in uris; see IHAliasResolver.
   */
  IHAliasResolver hGetAliasResolver();

  void hSetAliasResolver(IHAliasResolver pResolver);

  /**
   * The space that serializes this source; see IHStockSpace.
   */
  IHStockSpace hGetStockSpace();

  IHSource hClone() throws Exception;

  void hCopyFrom(IHSource pSrc) throws Exception;

  void hMoveFrom(IHSource pSrc) throws Exception;

  String hNewRandomFile(String pUri, String pExtension) throws Exception;

  String hNewRandomFolder(String pUri) throws Exception;

  /** Mémorise la date de modification courante, que hIsUpdated compare ensuite. */
  void hSetUsed() throws Exception;

  /** 0 inconnu, -1 inchangée depuis hSetUsed, 1 modifiée. */
  int hIsUpdated() throws Exception;

  void hRefresh() throws Exception;

}
