package com.velvevo.s.fw.util.mime;

import eu.velvevo.fw.mime.MimeMgr;

/**
 * Noms G1 du gestionnaire de types MIME : table extension / type MIME de MimeMgr et analyse des
 * en-têtes Content-Type.
 */
public class HMimeMgr extends MimeMgr {

  /** Gestionnaire partagé, avec les associations par défaut. */
  protected static HMimeMgr sDefault = (HMimeMgr) new HMimeMgr().addDefaultEntries();

  /**
   * Gestionnaire de types MIME.
   * @param pCode code d'un gestionnaire particulier ; il n'en existe pas d'autre que le
   * gestionnaire par défaut, renvoyé pour tout code (les appelants passent null).
   */
  public static HMimeMgr hGetMimeMgr(String pCode) {
    // pCode is ignored. Every caller shares this single instance, so adding an entry to it affects
    // them all.
    return sDefault;
  }

  /** Jeu de caractères d'un Content-Type ("text/html; charset=UTF-8" : "utf-8"), null sinon. */
  public static String hGetCharsetFromContentType(String pContentType) {
    // Static, because it reads only the header and needs no extension table.
    return extractCharsetFromContentType(pContentType);
  }

  /** Type MIME d'un Content-Type, sans ses paramètres. */
  public static String hGetMimeFromContentType(String pContentType) {
    return extractMimeFromContentType(pContentType);
  }

  /** Extension d'une URL avec son point ("a/b.tar.gz?x" : ".gz"), null si elle n'en a pas. */
  public static String hGetExtFromUrl(String pUrl) {
    // Only the last extension is kept: "a/b.tar.gz?x" gives ".gz", not ".tar.gz".
    return extractLastExtFromUrl(pUrl);
  }

  /** Type MIME associé à l'extension de l'URL, null si l'extension est inconnue. */
  public String hGetMimeFromUrl(String pUrl) {
    // Looks the extension up in this instance's table. For the shared instance, that is the
    // default entries plus any added later.
    return searchMimeFromUrl(pUrl);
  }

  /** Extension (sans point) associée au type MIME d'un Content-Type, null si inconnue. */
  public String hGetExtFromContentType(String pContentType) {
    return searchExtFromContentType(pContentType);
  }
}
