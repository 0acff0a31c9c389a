package com.velvevo.s.fw.chrono;

import java.util.Hashtable;

/**
 * Cette classe Chrono permet d'enregistrer des temps mesurés. Ceci permet de
 * chronométrer des portions de code. Il propose une table de hashage de
 * Chrono qui peuvent être gérés par une clé. Ceci permet d'avoir une
 * imbrication de Chrono.
 * 
 * <ul>
 * <b>Base d'utilisation</b>
 * <li>Le chrono est un champ statique de la classe à mesurer.</li>
 * <pre>
 * static HChrono sChrono = null;
 * </pre>
 * <li>On enregistre le champ Chrono auprès de HChronoMgr.</li>
 * <pre>
 * HChronoMgr.hRegister(MaClasse.class);
 * </pre>
 * <li>Au dessus de la zone de code à contrôler :</li>
 * <pre>
 * if (sChrono != null) sChrono.hBegin();
 * </pre>
 * <li>En dessous :</li>
 * <pre>
 * if (sChrono != null) sChrono.hEnd();
 * </pre>
 * <li>Possibilité d'avoir des sous chronos gérés par une clé
 *  (hBegin(String) / hEnd(String)).</li></ul>
 */
public class HChrono {

  //Stock les temps enregistrés en (millis)
  int[] fChronos;

  // Le nb de passage
  int fNbPassage;

  // long représentant l'heure du passage
  long fBeginTime;

  // Si des erreurs surviennent (begin et end incorrects)
  int fNbErrors;

  // Table de chrono... qui contiennent des Chrono
  Hashtable fChronoTable;

  public HChrono() {
    // Starts with room for 100 passages; hEnd grows the array as needed.
    fChronos = new int[100];
    fNbPassage = 0;
    fBeginTime = 0;
    fNbErrors = 0;
    fChronoTable = null;
    }

  //  ********************* METHODE AVORT
  
  /**
   * Annule le chrono en cours
   */
  public final void hAvort() {
    // Drops the running measure without recording a passage or counting an error.
    fBeginTime = 0;
    }
    
  /**
   * Annule cette clé
   * @param pKey La clé
   */
  public final void hAvort(String pKey) {
    if (fChronoTable == null) return;
    HChrono leChrono = (HChrono) fChronoTable.get(pKey);
    if (leChrono == null) return;
    leChrono.hAvort();
    }  
  
  // ********************* METHODE BEGIN
  
  /**
   * Recommence un chrono
   */
  public final void hBegin() {
    // Calling begin while a measure is already running counts an error and restarts the clock, so
    // the earlier start is lost.
    if (fBeginTime != 0) {
      fNbErrors++;
      }
    fBeginTime = System.currentTimeMillis();
    }

  /**
   * Recommence une chrono sur cette clé
   * @param pKey La clé
   */
  public final void hBegin(String pKey) {
    // The table and its sub-chrono are created on the first hBegin for a key. hEnd and hAvort on
    // an unknown key do nothing.
    if (fChronoTable == null) {
      fChronoTable = new Hashtable();
      }
    HChrono leChrono = (HChrono) fChronoTable.get(pKey);
    if (leChrono == null) {
      leChrono = new HChrono();
      fChronoTable.put(pKey, leChrono);
      }
    leChrono.hBegin();
    }

  // Stop le chrono
  public final void hEnd() {
    if (fBeginTime != 0) {
      // When the array is full it grows to fNbPassage + 99 slots, so 100 becomes 199 and then 298.
      if (fNbPassage >= fChronos.length) {
        int[] lNewCs = new int[fNbPassage + 99];
        System.arraycopy(fChronos, 0, lNewCs, 0, fChronos.length);
        fChronos = lNewCs;
        }
      // Elapsed milliseconds are cast to int, so a span longer than Integer.MAX_VALUE ms would
      // wrap.
      fChronos[fNbPassage++] = (int) (System.currentTimeMillis() - fBeginTime);
      }
    else {
      // An end without a matching begin records nothing and only counts an error.
      fNbErrors++;
      }
    fBeginTime = 0;
    }

  /**
   * Stop le chrono de pKey
   * 
   * @param pKey La clé
   */
  public final void hEnd(String pKey) {
    if (fChronoTable == null) return;
    HChrono leChrono = (HChrono) fChronoTable.get(pKey);
    if (leChrono == null) return;
    leChrono.hEnd();
    }

  /**
   * Renvoie les passages enregistrés (en millis)
   * 
   * @return Tableau contenant les temps enregistrés pour chaque passage
   */
  public final int[] hGetChronos() {
    // This is the internal array, including unused slots. Only the first hGetNbPassages() entries
    // are measures.
    return fChronos;
    }

  // Nb de Chrono associé à ce Chrono
  public final int hGetNbChronoWithCodes() {
    if (fChronoTable == null) return 0;
    return fChronoTable.size();
    }

  // Nb d'erreurs
  public final int hGetNbErrors() {
    return fNbErrors;
    }

  // Le nbre de passage
  public final int hGetNbPassages() {
    return fNbPassage;
    }

  /**
   * Renvoie les résultats de ce chrono
   * 
   * @return XChronoResult ; si aucun passage, min et max valent 0
   */
  public XChronoResult hGetResults() {
    XChronoResult leRes = new XChronoResult();
    if (fNbPassage > 0) {
      // Min starts at Integer.MAX_VALUE so the first sample always replaces it.
      leRes.fMin = Integer.MAX_VALUE;
      for (int i = 0; i < fNbPassage; i++) {
        if (fChronos[i] < leRes.fMin) leRes.fMin = fChronos[i];
        if (fChronos[i] > leRes.fMax) leRes.fMax = fChronos[i];
        leRes.fAverage += fChronos[i];
        }
      // This is the population standard deviation, dividing by n. For 10, 20 and 30 the average is
      // 20, the variance is 200/3 and the deviation is about 8.16.
      leRes.fAverage /= fNbPassage;
      for (int i = 0; i < fNbPassage; i++) {
        leRes.fStdDeviation += ((double) fChronos[i] - leRes.fAverage) * ((double) fChronos[i] - leRes.fAverage);
        }
      leRes.fStdDeviation = Math.sqrt(leRes.fStdDeviation / fNbPassage);
      }
    return leRes;
    }

  /**
   * Renvoie la table de pKeys >> Chrono si disponible
   * 
   * @return Table<String,Chrono>
   */
  public Hashtable hGetTableChrono() {
    if (fChronoTable != null) {
      return fChronoTable;
      }
    else {
      // With no keyed chrono yet, this returns a new empty table, so changes made to it are not
      // kept.
      return new Hashtable();
      }
    }

  // RAZ des compteurs
  public final void hReset() {
    // Only the passage count is cleared. Errors, a running start and sub-chronos are kept, and old
    // slots are overwritten by later passages.
    fNbPassage = 0;
    }

  /**
   * Résultat d'un chrono. Le min max est en entier, l'écart type est en double.
   */
  public class XChronoResult {
    
    /** Temps min */
    public int fMin = 0;
    
    /** Temps max */
    public int fMax = 0;
    
    /** Temps moyen */
    public double fAverage = 0;

    /** Ecart type */
    public double fStdDeviation = 0;
    }

  } // FIN DE CLASSE HChrono
