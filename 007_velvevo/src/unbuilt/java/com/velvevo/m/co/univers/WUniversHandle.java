package com.velvevo.m.co.univers;

import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HPoolXmlReader;
import com.velvevo.s.fw.util.xml.HSaxParsingEnCours;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Cette classe gère les différentes étapes qui conduisent au chargement d'un univers : initialisation, réinitialisation, déchargement...
 * Elle vérifie également, via {@link #hCheckUpdate(HUpdates)}, si la source d'initialisation de l'univers a été modifiée.
 */
public class WUniversHandle implements Serializable {

  public static final int ETAT_OK         = 0;       // Etat normal de l'univers
  public static final int ETAT_INIT       = 1;       // Univers en cours d'initialisation
  public static final int ETAT_RESET      = 2;       // Univers en cours de reinitialisation
  public static final int ETAT_REMOVE     = 3;       // Univers supprime (ne sera pas geré à nouveau sauf via un autre handle)
  public static final int ETAT_UNLOADING  = 4;       // Univers en cours de déchargement
  public static final int ETAT_UNLOADED   = 5;       // Univers déchargé (sera réinitialisé à la prochaine demande)
  public static final int ETAT_ECHEC      = 6;       // L'univers est en échec au chargement (le rechargement est retenté après 10s).

  public static boolean sCheckUpdateUnivers = true;  // Régler à false pour supprimer le check sur la modification des fichiers source et des univers.
  public static long    sTimeToUpdate = 0;          // Delai "de sécurité" avant qu'un handle ne soit mise à jour via hCheckUpdate (pour laisser le temps aux autres thread
                                                     // d'obtenir une référence si l'handle à détecter une mise à jour du noeud source)
  public static long    sTimeOutInit = 30000;        // Délai d'init/reset à partir duquel fEtat passe à ETAT_ECHEC.

  //Transient car recréé lors de la desérialisation. L'instance ne doit etre modifiable que par WUniversHandle (réservée en écriture).
  protected transient WUnivers       fUnivers = null;
  //Transient car recréé lors de la desérialisation.
  protected transient WUnivers       fUniversInUpdate = null;

  protected String                   fUniversCode = null;
  protected IHSource                 fDocSource = null;

  //Transient car recréé lors de la desérialisation.
  protected transient volatile int   fEtat = ETAT_INIT;
  //Transient car recréé lors de la desérialisation.
  protected transient long           fTimeStamp = 0;

  public WUniversHandle(String pUniversCode, IHSource pNodeSource) throws Exception {
    fUniversCode = pUniversCode;
    // A copy of the source is kept.
    fDocSource = pNodeSource.hClone();
    fEtat = ETAT_INIT;
    fTimeStamp = System.currentTimeMillis();
    
  }

  /**
   * Vérifie si la source d'initialisation (fichier xml "univers") de cet handle a été modifiée. Si elle l'est, les données de l'univers gérées par cet handle seront rechargées.
   * La vérification est ensuite propagée à l'univers chargé.
   * @param pUpdates indique à l'appelant d'hCheckUpdate l'ensemble des sources qui ont été mises à jour pour cette vérification.
   * @throws Exception
   */
  public synchronized void hCheckUpdate(HUpdates pUpdates) throws Exception {
    // Si le DS a été mis à jour
    if (fDocSource.hIsUpdated()>= 0) {
      wUnloadUnivers();
      wReinit();
      pUpdates.hAddUpdate(this);
    } else {
      pUpdates.hAddNoUpdate(this);
    }                                                          
    // Compléter par la vérification de tous les univers connectés à celui là. 
    if (fUnivers != null) fUnivers.hCheckUpdate(pUpdates);
  }

  /**
   * Obtenir l'univers géré par cet handle. Il est dans un état stable (ni en init, ni en reset, ni remove, ni unload).
   * Si l'univers est en init ou en reset, laissera sTimeOutInit ms à l'univers pour charger sinon Exception.
   * Si l'univers est en échec, ne le recharge pas avant 10s.
   */  
  public final IWUnivers hGet() throws Exception {
    // Reads the volatile state without locking; loading runs in the synchronized wReinit, while
    // other callers poll every 200 ms.
    while (fEtat != ETAT_OK) {
      if (fEtat == ETAT_REMOVE) //----------------------------- ETAT_REMOVE : l'univers a été détruit
        throw HLogMgr.hNewException("L'univers '"+fUniversCode+"' a été supprimé.");
      else 
      if (fEtat == ETAT_ECHEC) //----------------------------- ETAT_ECHEC : l'univers a échoué à l'initialisation (enclenche le recharchement de l'univers quand delai est dépassé)
        if (fTimeStamp < System.currentTimeMillis() - 10000){ // depuis plus de dix secondes
          // Moved to ETAT_UNLOADED first because wReinit only acts from that state.
          fEtat = ETAT_UNLOADED;
          wReinit();
        } else
          throw HLogMgr.hNewException("L'univers '"+fUniversCode+"' est en échec au chargement. Retentez le chargement dans quelques secondes...");
      else 
      if (fEtat == ETAT_UNLOADED) //----------------------------- ETAT_UNLOADED : l'univers a été déchargé
        wReinit();
      else {//----------------------------------------------------- Sinon attendre +- la fin de l'initialisation
        try { Thread.sleep(200); } catch (Exception e) {}
        // fTimeStamp is set when init starts, so with sTimeOutInit = 30000 a load started at t is
        // marked ETAT_ECHEC once the clock passes t + 30000.
        if (fEtat != ETAT_OK && fTimeStamp + sTimeOutInit < System.currentTimeMillis())
          fEtat = ETAT_ECHEC;
      }
    }
    return fUnivers;
  }

  /**
   * Après la désérialisation, retourne le handle géré par HUniversMgr pour ce code et cette source,
   * ou à défaut celui géré pour ce seul code.
  */
  private Object readResolve() throws ObjectStreamException {
    try {
      // Replaces the deserialized copy with the managed handle, whose transient universe and state
      // are live. If the lookup by code and source fails, the lookup by code alone is used.
      return HUniversMgr.hGetUniversHandle(fUniversCode, fDocSource);
    } catch (Exception e) {
      return HUniversMgr.hGetUniversHandle(fUniversCode);
    }
  }

  public String toString() {
    return "<univershandle code=\""+fUniversCode+"\"/>";
  }
  
  //------------------------------------------------- W

  public final synchronized IWUnivers wGetInUpdate() throws Exception {
    if (fUniversInUpdate != null)
      return fUniversInUpdate;
    else
      return fUnivers;  
  }
  
  void wInitBegin(HSaxParsingEnCours pSaxParsingEnCours) throws Exception {
    try {
      WUnivers vUnivers = new WUnivers(fUniversCode);
      vUnivers.xInitBegin();
      // Published before parsing so that wGetInUpdate returns the universe being built while the
      // SAX handler runs.
      fUniversInUpdate = vUnivers;
      if (pSaxParsingEnCours == null) {
        InputStream vInputStream = fDocSource.hGetInputStream();
        if (vInputStream == null)
          throw HLogMgr.hNewException("Le DocServeur d'initialisation de l'univers '"+fUniversCode+"' ne peut être rechargé : "+fDocSource);
        XMLReader vXmlReader = HPoolXmlReader.hGet().hGetXmlReader(true, false, false);
        try {
          XParamUniversSaxHandler xParamUniversSaxHandler = new XParamUniversSaxHandler();
          vXmlReader.setContentHandler(xParamUniversSaxHandler);
          vXmlReader.setEntityResolver(fDocSource);
          xParamUniversSaxHandler.hSetXmlReader(vXmlReader);
          xParamUniversSaxHandler.hSetDocSource(fDocSource);
          xParamUniversSaxHandler.hSetUnivers(this, vUnivers);
          InputSource vInputSource = new InputSource(vInputStream);
          vInputSource.setSystemId(fDocSource.hGetSystemId());
          vXmlReader.parse(vInputSource);
          // If parsing ends without wInitEnd having set ETAT_OK, a first load becomes ETAT_ECHEC,
          // while a reset goes back to ETAT_OK so that hGet callers are released.
          if (fEtat != ETAT_OK) {
            if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
            else fEtat = ETAT_ECHEC;
          }
        } catch (Exception ex) {
          vInputStream.close();
          if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
          else fEtat = ETAT_ECHEC;
          throw ex;
        } finally {
          // The pooled reader is returned on both success and failure.
          HPoolXmlReader.hGet().hFreeXmlReader(vXmlReader);
        }
      }
      else {
        XParamUniversSaxHandler xParamUniversSaxHandler = new XParamUniversSaxHandler();
        xParamUniversSaxHandler.hSetDocSource(fDocSource);
        xParamUniversSaxHandler.hSetUnivers(this, vUnivers);
        pSaxParsingEnCours.hForward(xParamUniversSaxHandler);
      }
    } catch (Exception e) {
      throw (Exception)HLogMgr.hAddMessage(e, "Echec à l'initialisation de l'univers '"+fUniversCode+"'.");
    }
  }

  void wInitEnd(WUnivers pUnivers) throws Exception {
    try {
      // The source is marked as used before xInitEnd, so this happens even when xInitEnd throws.
      fDocSource.hSetUsed();
      pUnivers.xInitEnd();
      // fUnivers is assigned before the volatile write of ETAT_OK, so a thread in hGet that sees
      // ETAT_OK also sees the new universe.
      fUnivers = pUnivers;
      fUniversInUpdate = null;
      fEtat = ETAT_OK;
    } catch (Exception ex) {
      if (fEtat == ETAT_RESET) fEtat = ETAT_OK;
      else fEtat = ETAT_ECHEC;
      throw ex;
    }
  }

  synchronized void wReinit() throws Exception {
    // Only an unloaded universe is reloaded; calls in any other state do nothing, so repeated
    // callers do not start a second init.
    if (fEtat == ETAT_UNLOADED) {
      fEtat = ETAT_INIT;
      fTimeStamp = System.currentTimeMillis();
      wInitBegin(null);
    }
  }
  
  synchronized void wRemoveUnivers() throws Exception {
    fTimeStamp = System.currentTimeMillis();
    // The state is set before the sleep, so hGet callers fail at once during the delay.
    fEtat = ETAT_REMOVE;
    if (sTimeToUpdate > 0) Thread.sleep(sTimeToUpdate);
    if (fUnivers != null) fUnivers.wRemove();
    fUnivers = null;
    fDocSource = null;
  }

  synchronized void wResetUnivers() throws Exception {
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_RESET;
    if (sTimeToUpdate > 0) Thread.sleep(sTimeToUpdate);
    if (fUnivers != null) fUnivers.wRemove();
    wInitBegin(null);
  }

  synchronized void wUnloadUnivers() throws Exception {
    //Decharger les elements
    if (fUnivers != null) {
      fTimeStamp = System.currentTimeMillis();
      fEtat = ETAT_UNLOADING;
      // Unlike the other two sleeps, this one is unguarded: a negative sTimeToUpdate makes
      // Thread.sleep throw.
      Thread.sleep(sTimeToUpdate);
      fUnivers.wUnload();
      fUnivers = null;
    }
    // Always ends in ETAT_UNLOADED, even when no universe was loaded, so that wReinit can follow.
    fTimeStamp = System.currentTimeMillis();
    fEtat = ETAT_UNLOADED;
  }
  
}
