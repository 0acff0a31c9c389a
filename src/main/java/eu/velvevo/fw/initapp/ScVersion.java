/*
 * Models a version of up to three numbers, major, medium and minor, kept either as a string or as
 * numbers, each form rebuilt lazily from the other. A string setter marks the numbers
 * NOTCALCULATED and every reader calls parseVersion first; numeric setters null the string and
 * toString rebuilds and caches it. Comparison ranks a missing part above any present one, so a
 * partial version acts as the top of its range, and isPrefixOf and the restrict methods build on
 * that. lock freezes an instance against every setter.
 */
package eu.velvevo.fw.initapp;

import java.text.DecimalFormat;
import java.text.FieldPosition;

public class ScVersion implements Comparable {

  public static final String MAJOR = "major";
  public static final String MEDIUM = "medium";
  public static final String MINOR = "minor";

  /**
   * Shared by every caller, so it is locked and any setter on it throws; its empty string parses
   * to three -1 values on first read.
   */
  public static final ScVersion UNDEFINED_VERSION = new ScVersion("").lock();

  public static final int UNDEFINED_NUMBER = -1;
  /**
   * Stored only in fMajorVersion, it flags that fVersion holds a string not yet parsed into the
   * three numbers.
   */
  private static final int NOTCALCULATED = -2;

  /**
   * Pads the minor to three digits in toString, so 1.2.5 prints as 1.2.005; parsing reads the
   * padded form back as 5.
   */
  private static final DecimalFormat MINOR_FORMATTER = new DecimalFormat("000");
  private static final FieldPosition FORMATTER_FIELDPOS = new FieldPosition(0);

  /**
   * valeur de la version. On utilise un int pour rendre les version comparables et pour se limiter aux major, medium et minor sans nécessité de logique pour les partielles.
   */
  protected int fMajorVersion = UNDEFINED_NUMBER;
  protected int fMediumVersion = UNDEFINED_NUMBER;
  protected int fMinorVersion = UNDEFINED_NUMBER;
  /**
   * version en majuscule en string, recalculable à partir des trois autres.
   * Par défaut la version est vide ! Elle n'est donc pas définie.
   * La version, non initialisée ou définie par un nombre négatif, est infinie (MAX_VALUE)
   * >= à toute autre version.
   */
  protected String fVersion = "";
  /**
   * Once true it stays true, and every mutator except lock checks it; lazy parsing still writes
   * the numbers of a locked instance.
   */
  protected boolean fLocked = false;

  public ScVersion() {
  }

  public ScVersion(String p_version) {
    setVersion(p_version);
  }

  /**
   * Reads the source through its getters, which parse it if needed; the copy starts unlocked even
   * when the source is locked.
   */
  public ScVersion(ScVersion p_version) {
    // Copie de la version
    setVersion(p_version.getMajorVersion(), p_version.getMediumVersion(), p_version.getMinorVersion());
  }

  public void setVersionUndefined() {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = UNDEFINED_NUMBER;
    fMediumVersion = UNDEFINED_NUMBER;
    fMinorVersion = UNDEFINED_NUMBER;
    fVersion = "";
  }

  public void setVersion(String p_version) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Only major is marked; medium and minor keep stale values until parseVersion resets all three
    // on the next read. A null string becomes empty, that is undefined.
    fMajorVersion = NOTCALCULATED;
    fVersion = p_version != null ? p_version : "";
  }

  public void setVersion(int p_major) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Negative numbers are clamped to 0, so setVersion(-3) gives version 0, never undefined; the
    // string is nulled so toString rebuilds it.
    fMajorVersion = p_major > 0 ? p_major : 0;
    fMediumVersion = UNDEFINED_NUMBER;
    fMinorVersion = UNDEFINED_NUMBER;
    fVersion = null;
  }

  public void setVersion(int p_major, int p_medium) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = p_major > 0 ? p_major : 0;
    fMediumVersion = p_medium > 0 ? p_medium : 0;
    fMinorVersion = UNDEFINED_NUMBER;
    fVersion = null;
  }

  public void setVersion(int p_major, int p_medium, int p_minor) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    fMajorVersion = p_major > 0 ? p_major : 0;
    fMediumVersion = p_medium > 0 ? p_medium : 0;
    fMinorVersion = p_minor > 0 ? p_minor : 0;
    fVersion = null;
  }

  /**
   * Fills only the missing trailing parts with 0: undefined becomes 0.0.0, 2 becomes 2.0.0, 2.1
   * becomes 2.1.0, and a full version is left as is. Returns this for chaining.
   */
  public ScVersion setZeroToUndefinedNumbers() {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    if(getMajorVersion() == UNDEFINED_NUMBER) {
      fMajorVersion = 0;
      fMediumVersion = 0;
      fMinorVersion = 0;
      fVersion = null;
    }
    else if(getMediumVersion() == UNDEFINED_NUMBER) {
      fMediumVersion = 0;
      fMinorVersion = 0;
      fVersion = null;
    }
    else if(getMinorVersion() == UNDEFINED_NUMBER) {
      fMinorVersion = 0;
      fVersion = null;
    }
    return this;
  }

  public boolean isLocked() {
    return fLocked;
  }

  public ScVersion lock() {
    fLocked = true;
    return this;
  }

  /**
   * Both sides are parsed first, which may write into the argument's fields. Null sorts below
   * everything. Parts are compared in order, and at each level an undefined part ranks above any
   * defined one: undefined > 2 > 2.5 > 2.5.1 > 2.5.0.
   */
  @Override
  public int compareTo(Object p_o) {
    if(p_o == null) {
      return +1;
    }
    final ScVersion vers = (ScVersion)p_o;
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    if(vers.fMajorVersion == NOTCALCULATED) {
      vers.parseVersion();
    }
    if(this == p_o) {
      return 0;
    }
    // -1 is UNDEFINED_NUMBER; NOTCALCULATED cannot remain here since both sides were just parsed.
    if(fMajorVersion == -1 && vers.fMajorVersion >= 0) {
      return +1;
    }
    if(fMajorVersion >= 0 && vers.fMajorVersion == -1) {
      return -1;
    }
    if(fMajorVersion > vers.fMajorVersion) {
      return +1;
    }
    if(fMajorVersion < vers.fMajorVersion) {
      return -1;
    }
    if(fMediumVersion == -1 && vers.fMediumVersion >= 0) {
      return +1;
    }
    if(fMediumVersion >= 0 && vers.fMediumVersion == -1) {
      return -1;
    }
    if(fMediumVersion > vers.fMediumVersion) {
      return +1;
    }
    if(fMediumVersion < vers.fMediumVersion) {
      return -1;
    }
    if(fMinorVersion == -1 && vers.fMinorVersion >= 0) {
      return +1;
    }
    if(fMinorVersion >= 0 && vers.fMinorVersion == -1) {
      return -1;
    }
    if(fMinorVersion > vers.fMinorVersion) {
      return +1;
    }
    if(fMinorVersion < vers.fMinorVersion) {
      return -1;
    }
    return 0;
  }

  /**
   * Equality on the three parsed numbers only, so the string 1.2 equals setVersion(1, 2), while
   * 1.2 and 1.2.0 differ.
   */
  @Override
  public boolean equals(Object p_o) {
    if(p_o == null) {
      return false;
    }
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    final ScVersion vers = (ScVersion)p_o;
    if(vers.fMajorVersion == NOTCALCULATED) {
      vers.parseVersion();
    }
    return fMajorVersion == vers.fMajorVersion && fMediumVersion == vers.fMediumVersion && fMinorVersion == vers.fMinorVersion;
  }

  /**
   * Parses first so equal versions hash alike whichever form they were set in; for 1.2.3 the hash
   * is (1*31+2)*31+3 = 1026.
   */
  @Override
  public int hashCode() {
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return (fMajorVersion * 31 + fMediumVersion) * 31 + fMinorVersion;
  }

  public boolean isUndefined() {
    return getMajorVersion() == UNDEFINED_NUMBER;
  }

  /**
   * True for 2 and 2.5, and also for a fully undefined version, since its minor is -1 too.
   */
  public boolean isPartiallyUndefined() {
    return getMinorVersion() == UNDEFINED_NUMBER;
  }

  /**
   * Tells whether p_vers lies in the range this version names: undefined prefixes every version, 2
   * prefixes 2, 2.5 and 2.5.1, 2.5 prefixes every 2.5.x, and a full version only itself. Null
   * gives false.
   */
  public boolean isPrefixOf(ScVersion p_vers) {
    if(p_vers == null) {
      return false;
    }
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    final ScVersion vers = p_vers;
    if(vers.fMajorVersion == NOTCALCULATED) {
      vers.parseVersion();
    }
    if(fMajorVersion == -1) {
      return true;
    }
    if(fMajorVersion != vers.fMajorVersion) {
      return false;
    }
    if(fMediumVersion == -1) {
      return true;
    }
    if(fMediumVersion != vers.fMediumVersion) {
      return false;
    }
    if(fMediumVersion == -1) {
      return true;
    }
    if(fMediumVersion != vers.fMediumVersion) {
      return false;
    }
    if(fMinorVersion == -1) {
      return true;
    }
    if(fMinorVersion != vers.fMinorVersion) {
      return false;
    }
    return true;
  }

  /**
   * Donne la réponse à la question suivante : Est-ce que la version est comprise entre p_min et p_max (égalités autorisées)
   */
  public boolean isContainedIn(ScVersion p_min, ScVersion p_max) {
    // The same reference, or both null, means a single bound: no bound admits everything,
    // otherwise the bound must be a prefix of this version.
    if(p_min == p_max) {
      return p_min == null ? true : p_min.isPrefixOf(this);
    }
    if(p_min != null && p_min.compareTo(this) < 0) {
      return false;
    }
    if(p_max != null) {
      if(p_max.isPrefixOf(this)) {
        return true;
      }
      if(p_max.compareTo(this) > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every getter parses a pending string first, so callers never see NOTCALCULATED.
   */
  public int getMajorVersion() {
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMajorVersion;
  }

  /**
   * Major is set as given, with no clamping.
   */
  public void setMajorVersion(int p_majorVersion) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Parsing first keeps the string's medium and minor: 3.1.2 with major 7 becomes 7.1.2.
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    fMajorVersion = p_majorVersion;
    fVersion = null;
  }

  public int getMediumVersion() {
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMediumVersion;
  }

  public void setMediumVersion(int p_mediumVersion) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    // Parsing first keeps the string's minor, so 3.1.2 with medium 4 becomes 3.4.2.
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    fMediumVersion = p_mediumVersion;
    // A medium needs a defined major, so an undefined major becomes 0.
    if(fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED) {
      fMajorVersion = 0;
    }
    fVersion = null;
  }

  public int getMinorVersion() {
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    return fMinorVersion;
  }

  public void setMinorVersion(int p_minorVersion) {
    if(fLocked) {
      throw new UnsupportedOperationException("This UpdtVersion is Locked.");
    }
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    fMinorVersion = p_minorVersion;
    // Any missing higher part becomes 0: undefined with minor 7 becomes 0.0.7, and 3 with minor 7
    // becomes 3.0.7.
    if(fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED) {
      fMajorVersion = 0;
    }
    if(fMediumVersion == UNDEFINED_NUMBER) {
      fMediumVersion = 0;
    }
    fVersion = null;
  }


  protected void parseVersion() {
    fMajorVersion = UNDEFINED_NUMBER;
    fMediumVersion = UNDEFINED_NUMBER;
    fMinorVersion = UNDEFINED_NUMBER;
    if(fVersion == null || fVersion.length() == 0) {
      fVersion = ""; // par défaut
      return;
    }
    // fVersion est remis à null en cas d'erreur : on analyse une copie locale.
    String version = fVersion;
    int posDot1 = version.indexOf('.');
    int posDot2;
    if(posDot1 < 0) {
      try {
        fMajorVersion = Integer.parseInt(version);
      }
      catch(NumberFormatException e) {
        fVersion = null;
      }
    }
    else {
      try {
        fMajorVersion = Integer.parseInt(version.substring(0, posDot1));
      }
      catch(NumberFormatException e) {
        fVersion = null;
      }
      // Moves past the first dot; a trailing dot as in 4. makes the medium parse fail on the empty
      // string, leaving version 4.
      posDot1++;
      posDot2 = version.indexOf('.', posDot1);
      if(posDot2 < 0) {
        // Soit 1.0 soit 1.12
        try {
          fMediumVersion = Integer.parseInt(version.substring(posDot1));
        }
        catch(NumberFormatException e) {
          fVersion = null;
        }
      }
      else {
        try {
          fMediumVersion = Integer.parseInt(version.substring(posDot1, posDot2));
        }
        catch(NumberFormatException e) {
          fVersion = null;
        }
        try {
          fMinorVersion = Integer.parseInt(version.substring(posDot2 + 1));
        }
        catch(NumberFormatException e) {
          fVersion = null;
        }
      }
    }
  }

  @Override
  public String toString() {
    // Null means the numbers changed since the string was last built; it is rebuilt once and
    // cached. Output stops at the first undefined part, so later numbers are not shown.
    if(fVersion == null) {
      StringBuffer majuscule = new StringBuffer(8);
      if(fMajorVersion != UNDEFINED_NUMBER) {
        majuscule.append(fMajorVersion);
        if(fMediumVersion != UNDEFINED_NUMBER) {
          majuscule.append('.');
          majuscule.append(fMediumVersion);
          if(fMinorVersion != UNDEFINED_NUMBER) {
            majuscule.append('.');
            // DecimalFormat and the shared FieldPosition are not thread-safe, so each formatting
            // call locks the formatter.
            synchronized(MINOR_FORMATTER) {
              MINOR_FORMATTER.format(fMinorVersion, majuscule, FORMATTER_FIELDPOS);
            }
          }
        }
      }
      fVersion = majuscule.toString();
    }
    return fVersion;
  }

  /**
   * Transforme la version en un chemin relatif
   */
  public String toLocalPath(String p_begCmp, String p_endCmp) {
    // Builds a slash-separated path with unpadded numbers: 1.2.5 with a and b gives a/1/2/5/b, a
    // null component is left out with its slash, and an undefined version gives a//b.
    if(fMajorVersion == NOTCALCULATED) {
      parseVersion();
    }
    StringBuffer localPath = new StringBuffer((p_begCmp != null ? p_begCmp.length() : 0) + 8 + (p_endCmp != null ? p_endCmp.length() : 0));
    if(p_begCmp != null) {
      localPath.append(p_begCmp);
      localPath.append('/');
    }
    if(fMajorVersion != UNDEFINED_NUMBER) {
      localPath.append(fMajorVersion);
    }
    if(fMediumVersion != UNDEFINED_NUMBER) {
      localPath.append('/');
      localPath.append(fMediumVersion);
    }
    if(fMinorVersion != UNDEFINED_NUMBER) {
      localPath.append('/');
      localPath.append(fMinorVersion);
    }
    if(p_endCmp != null) {
      localPath.append('/');
      localPath.append(p_endCmp);
    }
    return localPath.toString();
  }

  /**
   * Réalise un minimum entre l'objet courant et l'objet passé en paramètre.
   * @param p_compWith La version a comparer.
   */
  public ScVersion restrictForMax(ScVersion p_compWith) {
    // Returns the lower of the two by compareTo: this 2.1 against 2.1.3 gives 2.1.3, and a null
    // argument, which sorts below everything, is returned as null.
    if(compareTo(p_compWith) > 0) {
      return p_compWith;
    }
    else {
      return this;
    }
  }

  /**
   * Réalise un maximum entre l'objet courant et l'objet passé en paramètre.
   * Les partielles sont traitées d'une façon spéciale, voir plus bas.
   * @param p_compWith La version a comparer.
   */
  public ScVersion restrictForMin(ScVersion p_compWith) {
    // Without this check the partial would win: this 2.1.3 against 2.1 compares lower, yet the
    // prefix test returns 2.1.3. A null argument throws NullPointerException here.
    if(p_compWith.isPrefixOf(this)) {
      return this;
    }
    else if(compareTo(p_compWith) < 0) {
      return p_compWith;
    }
    else {
      return this;
    }
  }

  /**
   * Retourne la version suivante. 
   */
  public ScVersion getNextVersion() {
    ScVersion p_szVersion = new ScVersion();
    // Clamping maps undefined parts to 0 and a missing minor to 1: 2.3.4 gives 2.3.5, 2 and 2.0
    // give 2.0.1, and undefined gives 0.0.1.
    p_szVersion.setVersion(Math.max(getMajorVersion(), 0), Math.max(getMediumVersion(), 0), Math.max(getMinorVersion() + 1, 1));
    return p_szVersion;
  }

  /**
   * Retourne la version précédente. 
   */
  public ScVersion getPreviousVersion() {
    // Steps back at the last defined part and returns a partial when a part must borrow: 2.3.4
    // gives 2.3.3, 2.3.0 gives 2.2, 2.0.0 gives 1, 3 gives 2, 2.3 gives 2.2. With nothing below,
    // as for undefined or 0.0.0, the result stays undefined.
    ScVersion p_szVersion = new ScVersion();
    if(getMajorVersion() == UNDEFINED_NUMBER) {
      // Undefined ne peut pas avoir de précédence
    }
    else if(getMediumVersion() == UNDEFINED_NUMBER) {
      p_szVersion.setVersion(getMajorVersion() - 1);
    }
    else if(getMinorVersion() == UNDEFINED_NUMBER) {
      p_szVersion.setVersion(getMajorVersion(), getMediumVersion() - 1);
    }
    else {
      if(getMinorVersion() == 0) {
        // Alors on prend la prochaine version majeure ou moyenne précédente
        if(getMediumVersion() == 0) {
          if(getMajorVersion() == 0) {
            // Alors pas de possibilités de précédence (0=<pref<0)
          }
          else {
            p_szVersion.setVersion(getMajorVersion() - 1);
          }
        }
        else {
          p_szVersion.setVersion(getMajorVersion(), getMediumVersion() - 1);
        }
      }
      else {
        p_szVersion.setVersion(getMajorVersion(), getMediumVersion(), getMinorVersion() - 1);
      }
    }
    return p_szVersion;
  }
}
