package com.velvevo.m.bdp.service.viewobject;

import com.velvevo.m.co.dialog.webdav.WResultatGet;

import java.io.InputStream;

/**
 * Résultat qui renvoie un flux : sa longueur, sa date de modification et, s'il est donné, le nom
 * du fichier proposé au téléchargement.
 */
public class HResultatStream extends WResultatGet {

  /**
   * The length is an int, so content longer than Integer.MAX_VALUE cannot be stated. With a null
   * download name, no file name is proposed.
   */
  public HResultatStream(InputStream pStream, int pLength, long pLastModif, String pDownloadNameFile) {
    hSetInputStream(pStream);
    hSetLength(pLength);
    hSetLastModifDate(pLastModif);
    hSetDownloadNameFile(pDownloadNameFile);
  }

  public HResultatStream(InputStream pStream, int pLength, long pLastModif, String pDownloadNameFile, String pContentType) {
    // Sets the content type after the common constructor has run.
    this(pStream, pLength, pLastModif, pDownloadNameFile);
    hSetContentType(pContentType);
  }
}
