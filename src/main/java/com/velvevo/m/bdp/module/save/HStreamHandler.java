package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.identif.HTreatIdentif;
import com.velvevo.s.fw.util.xml.HXPathContextDyn;
import org.apache.xml.dtm.DTM;
import org.apache.xml.utils.WrappedRuntimeException;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.stream.bytes.FullBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Permet la gestion d'un inputstream pour plusieurs besoins (sauvegarde, analyse XML, etc.)<br/>
 * Le contenu du stream n'est mis en cache qu'une seule fois.
 */
public class HStreamHandler {

  protected InputStream fStream = null;

  /* Cache du contenu de fStream */
  protected FullBufferedInputStream fCachedStream = null;

  /* Supporte une feuille XML bien formée */
  protected DTM fDtm = null;

  /**
   * Contexte XPath associé à fDtm.
   */
  protected HXPathContextDyn fXPathCtx = null;

  /**
   * La lecture du fichier et/ou la construction du document a échoué
   */
  protected boolean fLoadXmlFailed = false;

  public HStreamHandler(InputStream pStream) {
    fStream = pStream;
  }

  // =========================== Gestion des Cache du stream

  /**
   * Alimente le cache si ce n'est déjà fait, sinon, se rewind.<br/>
   * Retourne un stream qui permet de lire les datas à l'origine.
   */
  public InputStream hGetCachedInputStream() throws Exception {
    // The first call buffers fStream. Later calls rewind instead, so every reader starts at the
    // first byte.
    if (fCachedStream == null) {
      fCachedStream = new FullBufferedInputStream(fStream);
    } else {
      fCachedStream.rewind();
    }
    return fCachedStream;
  }

  /**
   * Permet de récupérer le dernier inputstream retourné par {@link #hGetCachedInputStream()} ou {@link #substituteStream(InputStream)}.<br/>
   * Si un cache existe, retourne une combinaison de cache et du temporary si la fin n'a pas été atteinte, ou le cache lui-meme.
   */
  public InputStream hGetLastInputStream() throws Exception {
    // Without a cache the raw stream is returned untouched.
    InputStream stream = fStream;
    if (fCachedStream != null) {
      // Conserve le stream temporaire même si le stream n'a pas été lu jusqu'au bout.
      InputStream removedTmpStream = fCachedStream.disconnectSubInputStream();
      fCachedStream.rewindForLastRead();
      if (removedTmpStream != null) {
        stream = new SequenceInputStream(fCachedStream, removedTmpStream);
      } else {
        stream = fCachedStream;
      }
    }
    return stream;
  }

  /**
   * Libère la mémoire utilisée pour le cache du stream et ferme le stream courant.<br/>
   * Le {@link #hGetCachedInputStream()} ne pourra plus être demandé.
   */
  public void hCloseAndPurgeCache() {
    // Close errors are ignored. After a purge, hGetCachedInputStream would wrap a null stream
    // until substituteStream supplies a new one.
    if (fCachedStream != null) {
      fCachedStream.destroy();
      fCachedStream = null;
    }
    if (fStream != null) {
      try {
        fStream.close();
      } catch (Exception ex) {
      }
      fStream = null;
    }
    if (fDtm != null) {
      fDtm.documentRelease();
      fDtm = null;
      fXPathCtx = null;
    }
  }

  public DTM getDtm(String pResourceName) throws Exception {
    // Parses only once. A failure is remembered, so later calls return null without reparsing
    // until substituteStream clears the flag.
    if ((fDtm == null) && !fLoadXmlFailed) {
      fXPathCtx = new HXPathContextDyn();
      try {
        fDtm = fXPathCtx.hGetDtm(hGetCachedInputStream(), null, false);
      } catch (WrappedRuntimeException ex) {
        fLoadXmlFailed = true;
        // A read failure purges everything and propagates. Other wrapped errors count as malformed
        // XML: they are logged only under trace and give null.
        if (ex.getException() instanceof IOException) {
          // Erreur de lecture du stream : on purge et on propage
          hCloseAndPurgeCache();
          throw (Exception)LogMgr.addMessage(ex, "Echec à la récupération du stream complet de " + pResourceName);
        }
        if (HTreatIdentif.sTrace.isEnabled()) {
          LogMgr.addMessage(ex, LogMgr.getMessage(ex.getException()));
          LogMgr.publishException(ex, "Echec au parsing XML du fichier " + pResourceName);
        }
        fDtm = null;
      } catch (Exception ex) {
        fLoadXmlFailed = true;
        if (HTreatIdentif.sTrace.isEnabled()) {
          LogMgr.publishException(ex, "Echec au parsing XML du fichier " + pResourceName);
        }
        fDtm = null;
      }
    }
    return fDtm;
  }

  public HXPathContextDyn getXPathContext() {
    return fXPathCtx;
  }

  public boolean isLoadXmlFailed() {
    return fLoadXmlFailed;
  }

  /**
   * Remplace le stream courant par le nouveau stream.<br/>
   * Vide le cache et le dtm et ferme l'ancien stream.
   */
  public void substituteStream(InputStream pStream) {
    hCloseAndPurgeCache();
    // Clears the failure flag so the new stream can be parsed.
    fLoadXmlFailed = false;
    fStream = pStream;
  }

}
