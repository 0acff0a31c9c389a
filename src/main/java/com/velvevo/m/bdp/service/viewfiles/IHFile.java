package com.velvevo.m.bdp.service.viewfiles;

import com.velvevo.m.bdp.item.IHItemDefVers;
import com.velvevo.m.bdp.itemtype.IHItemType;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.dialog.webdav.WResultatCopyMoveDel;
import com.velvevo.s.fw.utils.stream.IHStream;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Un fichier de la vue WebDAV du référentiel : la racine, un workspace, un espace, un item ou une ressource d'un item,
 * désigné par son chemin depuis la racine ("/", "/wsp", "/wsp/espace/code.ext", ...).
 * <p>
 * Les actions retournent un statut http (201, 204, 403...) ; hGetStatus suit la convention des sources : -1 inexistant,
 * 1 document, 2 dossier.
 */
public interface IHFile {

  public int hGetStatus() throws Exception;

  /** Chemin depuis la racine de la vue, commençant par '/'. */
  public String hGetPath() throws Exception;

  public String hGetName() throws Exception;

  /** Date de modification, null si inconnue. */
  public Date hGetModifDate() throws Exception;

  public long hGetContentLength() throws Exception;

  /** Contenu du fichier, null s'il n'en a pas. */
  public IHStream hReadStream(IHDialog pDialog) throws Exception;

  /** Les fichiers enfants (IHFile). */
  public List hFindChilds(IHDialog pDialog) throws Exception;

  /**
   * Writes the stream as the file's content and returns an http status.
   */
  public int hWriteStream(InputStream pStream, IHDialog pDialog) throws Exception;

  public int hRemove(WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception;

  /**
   * This file is the target and pSource is the file read from. pRenamingPlan is passed along for
   * renaming during the copy.
   */
  public int hCopyFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception;

  /**
   * Same parameters as hCopyFrom. The result is an http status, not an exception, for refused
   * moves.
   */
  public int hMoveFrom(IHFile pSource, WResultatCopyMoveDel pResultParent, IHDialog pDialog, IHRenamingPlan pRenamingPlan) throws Exception;

  /** Renomme le fichier en ne changeant que la casse de son nom. */
  public int hChangeCasse(String pNewName, WResultatCopyMoveDel pResultParent, IHDialog pDialog) throws Exception;

  public int hGetLevelErrors() throws Exception;

  public String hGetVersion() throws Exception;

  /** Définition de l'item du fichier, null hors des items. */
  public IHItemDefVers hGetItemDefVers();

  public IHItemType hGetItemType();

  /** Uri de la ressource dans son item, null pour l'item lui-même et hors des items. */
  public String hGetUriRes();
}
