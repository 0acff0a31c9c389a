package com.velvevo.s.fw.chrono;

import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Manager des chronos. Les chronos sont des champs statiques de type HChrono
 * déclarés dans les classes à mesurer ; le manager les retrouve par réflexion.
 * <ul>
 * <b>Base d'utilisation</b>
 * <li>On enregistre le champ Chrono.</li>
 * <pre>
 * HChronoMgr.hRegister("nom.complet.de.la.Classe.sChrono");
 * </pre>
 * <li>On l'active (ou le désactive) :</li>
 * <pre>
 * HChronoMgr.hSetChrono("nom.complet.de.la.Classe.sChrono", true);
 * </pre>
 * <li>Les champs enregistrés sont listés par <code>hGetListFields()</code>.</li>
 * </ul>
 */
public abstract class HChronoMgr {

  // Les champs <CLASSE>.public Chrono <NOM> déclarés
  protected static Vector sFields;

  static {
    // Registered chrono fields. hRegister keeps this list free of duplicates.
    sFields = new Vector();
    }

  /**
   * Renvoie l'objet chrono du champ fields
   * 
   * @param pFields
   *          Un Field vers un Chrono
   * @return Le chrono l'objet chrono ou null
   */
  public static final HChrono hGetChrono(Field pFields) {
    try {
      // The null receiver reads a static field; the value is null when the chrono is disabled. Any
      // failure, including a bad cast, is published and yields null.
      return (HChrono) (pFields.get(null));
      }
    catch (Exception e) {
      HLogMgr.hPublishException(e);
      return null;
      }
    }

  /**
   * Renvoie l'etat du champ fields
   * 
   * @param pFields
   *          Un Field vers un Chrono
   * @return Si le Chrono est instancié
   */
  public static final boolean hGetChronoStatus(Field pFields) throws Exception {
    int val = 0;
    // Unlike hGetChrono, a failed read is thrown to the caller here.
    return pFields.get(null) == null ? false : true;
    }

  /**
   * Renvoie les Chronos enregistrés
   * 
   * @return Les Vector des Field qui pointe vers des objets Chrono
   */
  public static final Vector hGetListFields() {
    // The copy lets callers iterate without touching the registry, but the Field objects
    // themselves are shared.
    return (Vector) sFields.clone();
    }

  /**
   * Lecture du Field en "sChrono" pour pContext
   */
  public static final HChrono hRegister(Class pContext) {
    return hRegister(pContext, "sChrono");
    }

  /**
   * Enregistre le Field de la classe pContext de nom pChronoName
   * 
   * @param pContext
   *          La classe où se trouve le Chrono à déclarer
   * @param pChronoName
   *          Le nom du Chrono
   * @return null
   */
  public static final HChrono hRegister(Class pContext, String pChronoName) {
    try {
      // getDeclaredField also finds private fields, but only those declared in pContext itself.
      // Once the field is found it is registered, whatever hGetChrono returns.
      Field leChampChrono = pContext.getDeclaredField(pChronoName);
      com.velvevo.s.fw.chrono.HChrono leChrono = hGetChrono(leChampChrono);
      if (!sFields.contains(leChampChrono)) sFields.addElement(leChampChrono);
      }
    catch (Throwable e) {
      try {
        HLogMgr.hPublishException(e, "Field chrono " + pContext.getName() + "." + pChronoName + " does not exist or is not a HChrono field.");
        }
      catch (Throwable e2) {
        }
      }
    // Always returns null; callers reach the chrono through their own field.
    return null;
    }

  // Idem mais avec en parametre le nom complet du Field + nom de la classe
  /**
   * Enregistre le Field désigné par son nom complet
   * 
   * @param pFullChronoName
   *          La ClasseContexte + '.' + NomDuChronoEnregistré
   * @return null
   */
  public static final HChrono hRegister(String pFullChronoName) {
    Class contextClass = null;
    String[] parametres = null;
    // The name is split at the last dot, so "a.b.C.sChrono" gives class "a.b.C" and field
    // "sChrono". A name with no dot, or a leading dot, returns null without a message.
    int pos = pFullChronoName.lastIndexOf('.');
    if (pos > 0) {
      String chronoName = pFullChronoName.substring(pos + 1);
      try {
        contextClass = Class.forName(pFullChronoName.substring(0, pos));
        }
      catch (Exception e) {
        HLogMgr.hAddMessage(e, "Class " + pFullChronoName.substring(0, pos) + " is missing.");
        HLogMgr.hPublishException(e, "Register trace " + pFullChronoName + " failed.");
        }
      return hRegister(contextClass, chronoName);
      }
    return null;
    }

  /**
   * Si pIsRunning, crée le Chrono du champ s'il n'existe pas encore ;
   * sinon remet le champ à null. Les erreurs sont ignorées.
   * 
   * @param pFields
   *          Un Field vers un Chrono
   * @param pIsRunning
   *          (Dé)Déclarer pFields
   */
  public static final void hSetChrono(Field pFields, boolean pIsRunning) {

    try {
      if (pIsRunning) {
        // An existing chrono is kept, so re-enabling does not lose its passages.
        if (pFields.get(null) == null) {
          pFields.set(null, new HChrono());
          }
        }
      else {
        // Setting the field to null makes the guarded "if (sChrono != null)" sites stop measuring.
        // The collected data is dropped with it.
        pFields.set(null, null);
        }
      }
    catch (Exception e) {
      }

    }

  /**
   * Idem à partir du nom complet du champ (Classe + '.' + NomDuChamp)
   * 
   * @param pFieldName
   *          Lieu de déclaration du Chrono
   * 
   * @param pIsRunning
   *          (Dé)Déclarer le champ
   */
  public static final void hSetChrono(String pFieldName, boolean pIsRunning) {
    Field leChampChrono = null;
    int flag = pFieldName.lastIndexOf('.');
    if (flag > 0) {
      try {
        Class classe = Class.forName(pFieldName.substring(0, flag));
        // getField only sees public fields, including inherited ones. A private field accepted by
        // hRegister cannot be switched by name here.
        leChampChrono = classe.getField(pFieldName.substring(flag + 1));
        }
      catch (Exception e) {
        HLogMgr.hAddMessage(e, "Class " + pFieldName.substring(0, flag) + " is missing.");
        HLogMgr.hPublishException(e, "Can't acces to Trace : " + pFieldName + ".");
        }
      // When the lookup above failed, leChampChrono is null and the resulting exception is
      // swallowed by hSetChrono.
      hSetChrono(leChampChrono, pIsRunning);
      }
    }
  } // FIN DE CLASSE HChronoMgr
