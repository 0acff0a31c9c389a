package com.velvevo.m.co.univers;

import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.fw.log.LogMgr;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Cette classe gère les différentes étapes qui conduisent au chargement d'un univers :
 * initialisation, réinitialisation, déchargement...
 * <br>L'univers est lu dans son document source par un {@link XParamUniversSaxHandler}, soit en
 * relisant ce document, soit en reprenant un parsing en cours (univers déclaré dans le fichier
 * d'initialisation de l'application).
 */
public class WUniversHandle {

  public static final int ETAT_OK = 0; // Etat normal de l'univers
  public static final int ETAT_INIT = 1; // Univers en cours d'initialisation
  public static final int ETAT_RESET = 2; // Univers en cours de réinitialisation
  public static final int ETAT_REMOVE = 3; // Univers supprimé (ne sera pas géré à nouveau sauf via un autre handle)
  public static final int ETAT_UNLOADING = 4; // Univers en cours de déchargement
  public static final int ETAT_UNLOADED = 5; // Univers déchargé (sera réinitialisé à la prochaine demande)
  public static final int ETAT_ECHEC = 6; // L'univers est en échec au chargement (le rechargement est retenté après 10s).

  /** Délai d'init/reset à partir duquel fEtat passe à ETAT_ECHEC. */
  public static long sTimeOutInit = 30000;

  /** Délai avant un nouvel essai de chargement d'un univers en échec. */
  public static long sTimeRetryEchec = 10000;

  /** Délai "de sécurité" avant qu'un univers ne soit déchargé, pour les threads qui l'utilisent encore. */
  public static long sTimeToUpdate = 0;

  protected String fUniversCode = null;

  protected ISrcNode fDocSource = null;

  /** Univers chargé, rendu par hGet() une fois l'état ETAT_OK atteint. */
  protected WUnivers fUnivers = null;

  /** Univers en cours de chargement. */
  protected WUnivers fUniversInUpdate = null;

  protected volatile int fEtat = ETAT_INIT;

  /** Date du début du dernier chargement (ou changement d'état). */
  protected long fTimeStamp = 0;

  /** Date de modification du document source lors du dernier chargement. */
  protected long fDocLastModif = 0;

  public WUniversHandle(String pUniversCode, ISrcNode pDocSource) {
    fUniversCode = pUniversCode;
    fDocSource = pDocSource;
    fEtat = ETAT_INIT;
    fTimeStamp = System.currentTimeMillis();
  }

  /**
   * Obtenir l'univers géré par cet handle dans un état stable (ni en init, ni en reset, ni
   * supprimé, ni déchargé). Un univers en cours de chargement est attendu au plus sTimeOutInit ms ;
   * un univers déchargé est rechargé ; un univers en échec n'est rechargé qu'après
   * sTimeRetryEchec ms.
   */
  public final IWUnivers hGet() throws Exception {
    while (fEtat != ETAT_OK) {
      int vEtat = fEtat;
      if (vEtat == ETAT_REMOVE) {
        throw LogMgr.newException("L'univers '%s' a été supprimé.", fUniversCode);
      } else if (vEtat == ETAT_ECHEC) {
        if (fTimeStamp < System.currentTimeMillis() - sTimeRetryEchec) {
          synchronized (this) {
            if (fEtat == ETAT_ECHEC) fEtat = ETAT_UNLOADED;
          }
          wReinit();
        } else {
          throw LogMgr.newException("L'univers '%s' est en échec au chargement. Retentez le chargement dans quelques secondes...", fUniversCode);
        }
      } else if (vEtat == ETAT_UNLOADED) {
        wReinit();
      } else {
        // En cours de chargement par un autre thread : attente.
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw (Exception) LogMgr.addMessage(e, "Attente du chargement de l'univers '%s' interrompue.", fUniversCode);
        }
        synchronized (this) {
          if (fEtat != ETAT_OK && fTimeStamp + sTimeOutInit < System.currentTimeMillis()) fEtat = ETAT_ECHEC;
        }
      }
    }
    return fUnivers;
  }

  /**
   * Univers en cours de chargement s'il y en a un, sinon l'univers chargé.
   */
  public final synchronized IWUnivers wGetInUpdate() {
    return fUniversInUpdate != null ? fUniversInUpdate : fUnivers;
  }

  /**
   * Vérifie si le document source de l'univers a été modifié depuis son chargement ; si c'est le
   * cas l'univers est déchargé (il sera rechargé à la prochaine demande). La vérification est
   * ensuite propagée à l'univers chargé.
   */
  public synchronized void hCheckUpdate(HUpdates pUpdates) throws Exception {
    if (fEtat == ETAT_OK && fDocSource.getLastModif() != fDocLastModif) {
      wUnloadUnivers();
      pUpdates.hAddUpdate(this);
    } else {
      pUpdates.hAddNoUpdate(this);
    }
    if (fUnivers != null) fUnivers.hCheckUpdate(pUpdates);
  }

  @Override
  public String toString() {
    return "<univershandle code=\"" + fUniversCode + "\"/>";
  }

  /**
   * Début du chargement : un nouvel univers est créé puis rempli par un XParamUniversSaxHandler.
   * <br>Sans parsing en cours, le document source est lu en entier et le chargement est terminé au
   * retour (état ETAT_OK, ou ETAT_ECHEC si l'élément univers de ce code n'a pas été trouvé). Avec un
   * parsing en cours, le handler prend la main sur l'élément univers qui vient d'être lu ; le
   * chargement se termine à la fin de cet élément ({@link #wInitEnd(WUnivers)}).
   */
  synchronized void wInitBegin(HSaxParsingEnCours pParsingEnCours) throws Exception {
    try {
      WUnivers vUnivers = new WUnivers(fUniversCode);
      vUnivers.xInitBegin();
      fUniversInUpdate = vUnivers;
      XParamUniversSaxHandler vHandler = new XParamUniversSaxHandler();
      vHandler.hSetDocSource(fDocSource);
      vHandler.hSetUnivers(this, vUnivers);
      fDocLastModif = fDocSource.getLastModif();
      if (pParsingEnCours == null) {
        InputStream vInput = fDocSource.newInputStream(false);
        if (vInput == null) throw LogMgr.newException("Le document d'initialisation de l'univers '%s' est introuvable : %s", fUniversCode, fDocSource);
        XMLReader vReader = HPoolXmlReader.hGet().hGetXmlReader(true, false);
        try {
          vHandler.initSaxHandlerForRoot(vReader);
          vReader.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(fDocSource, null));
          InputSource vSource = new InputSource(vInput);
          vSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fDocSource));
          vReader.parse(vSource);
          if (fEtat != ETAT_OK) {
            if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
            else {
              fEtat = ETAT_ECHEC;
              throw LogMgr.newException("Aucun élément univers de code '%s' dans : %s", fUniversCode, fDocSource);
            }
          }
        } finally {
          vInput.close();
          HPoolXmlReader.hGet().hFreeXmlReader(vReader);
        }
      } else if (pParsingEnCours.hGetLastStartElementLocalName() == null) {
        vHandler.initSaxHandlerForChildren(pParsingEnCours.hGetXmlReader());
      } else {
        vHandler.initSaxHandlerForElement(pParsingEnCours.hGetXmlReader(), pParsingEnCours.hGetLastStartElementUri(), pParsingEnCours.hGetLastStartElementLocalName(), pParsingEnCours.hGetLastStartElementQName(), pParsingEnCours.hGetLastStartElementAttributes());
      }
    } catch (Exception e) {
      if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
      else fEtat = ETAT_ECHEC;
      fUniversInUpdate = null;
      throw (Exception) LogMgr.addMessage(e, "Echec à l'initialisation de l'univers '%s'.", fUniversCode);
    }
  }

  /**
   * Fin du chargement (fin de l'élément univers) : l'univers termine son initialisation puis
   * devient celui que rend hGet().
   */
  synchronized void wInitEnd(WUnivers pUnivers) throws Exception {
    try {
      pUnivers.xInitEnd();
      fUnivers = pUnivers;
      fUniversInUpdate = null;
      fEtat = ETAT_OK;
    } catch (Exception e) {
      if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
      else fEtat = ETAT_ECHEC;
      fUniversInUpdate = null;
      throw e;
    }
  }

  /**
   * Recharge un univers déchargé ; sans effet dans un autre état (un autre thread l'a déjà
   * rechargé).
   */
  synchronized void wReinit() throws Exception {
    if (fEtat == ETAT_UNLOADED) {
      fEtat = ETAT_INIT;
      fTimeStamp = System.currentTimeMillis();
      wInitBegin(null);
    }
  }

  synchronized void wRemoveUnivers() throws Exception {
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_REMOVE;
    if (sTimeToUpdate > 0) Thread.sleep(sTimeToUpdate);
    if (fUnivers != null) fUnivers.wRemove();
    fUnivers = null;
  }

  synchronized void wResetUnivers() throws Exception {
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_RESET;
    if (sTimeToUpdate > 0) Thread.sleep(sTimeToUpdate);
    if (fUnivers != null) fUnivers.wRemove();
    wInitBegin(null);
  }

  /**
   * Décharge l'univers ; il sera rechargé depuis son document source à la prochaine demande.
   */
  synchronized void wUnloadUnivers() throws Exception {
    if (fUnivers != null) {
      fTimeStamp = System.currentTimeMillis();
      fEtat = ETAT_UNLOADING;
      if (sTimeToUpdate > 0) Thread.sleep(sTimeToUpdate);
      fUnivers.wUnload();
      fUnivers = null;
    }
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_UNLOADED;
  }
}
