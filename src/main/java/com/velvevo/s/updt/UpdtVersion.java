package com.velvevo.s.updt;

/**
 * Version d'une ressource.<br>
 * Une version possède 3 numéros (ex versMaj.versMed.versMin 4.1.26).<br>
 * C'est un versionnement en 3 nombres.
 */
public class UpdtVersion implements Comparable {
	
/*****************************************************************
*** Les constantes
*********************************************************************/
	/**
	 * Le n° de version majeur d'une ressource.
	 */
	public static final String                       MAJOR                   = "major";
	/**
	 * Le n° de version moyen d'une ressource.
	 */
	public static final String                       MEDIUM                  = "medium";
	/**
	 * Le n° de version mineur d'une ressource.
	 */
	public static final String                       MINOR                   = "minor";
	
	/**
	 * Built from "", so it parses to three undefined numbers on first use. It is a shared mutable
	 * instance: calling a setter on it changes it for every holder.
	 */
	public static final UpdtVersion                  UNDEFINED_VERSION       = new UpdtVersion("");

	/**
	 * Marks a version number as absent. compareTo sorts an absent number above any defined one,
	 * and isPrefixOf treats it as a wildcard.
	 */
	public static final int                          UNDEFINED_NUMBER        = -1;
	/**
	 * Valeur spéciale pour "n° de version pas encore calculé".
	 */
	private static final int                         NOTCALCULATED           = -2;
	
	/*****************************************************************
	*** Les valeurs
	*********************************************************************/
	protected int                                           fMajorVersion           = UNDEFINED_NUMBER;
	/**
	 * Medium and minor are only valid once fMajorVersion is not NOTCALCULATED. Every reader calls
	 * parseVersion first when it is.
	 */
	protected int                                           fMediumVersion          = UNDEFINED_NUMBER;
	protected int                                           fMinorVersion           = UNDEFINED_NUMBER;
	/**
	 * Text form of the version. Null means it must be rebuilt from the numbers by toString.
	 */
	protected String                                        fVersion                = "";

/*****************************************************************
*** Début du constructeur
*********************************************************************/
	public UpdtVersion() {
	}

	public UpdtVersion(String version) {
		// Parsing is deferred: the numbers are computed on first comparison or read.
		setVersion(version);
	}
	
	public void setVersionUndefined(){
		fMajorVersion = UNDEFINED_NUMBER;
		fMediumVersion = UNDEFINED_NUMBER;
		fMinorVersion = UNDEFINED_NUMBER;
		fVersion = "";
	}
	
	public void setVersion(String version){
		// Only the major number carries the "not yet parsed" flag. Every lazy check tests
		// fMajorVersion alone.
		fMajorVersion = NOTCALCULATED;
		fVersion = version != null ? version:"";
	}
	
	public void setVersion(int major){
		// Negative inputs are clamped to 0 so they never collide with UNDEFINED_NUMBER or
		// NOTCALCULATED.
		fMajorVersion = major > 0 ? major:0;
		fMediumVersion = UNDEFINED_NUMBER;
		fMinorVersion = UNDEFINED_NUMBER;
		// Forces toString to rebuild the text. For example, setVersion(4, 1) later prints "4.1.".
		fVersion = null;
	}

	public void setVersion(int major, int medium){
		fMajorVersion = major > 0 ? major:0;
		fMediumVersion = medium > 0 ? medium:0;
		fMinorVersion = UNDEFINED_NUMBER;
		fVersion = null;
	}

	public void setVersion(int major, int medium, int minor){
		fMajorVersion = major > 0 ? major:0;
		fMediumVersion = medium > 0 ? medium:0;
		fMinorVersion = minor > 0 ? minor:0;
		fVersion = null;
	}
	
/*****************************************************************
*** La comparaison de 2 versions.<br>
*** -1 signifie this.version < other.version<br>
*********************************************************************/
	/**
	 * Compare 2 versions ; un numéro indéfini est considéré comme plus grand qu'un numéro défini.
	 */
	public int compareTo(Object other) {
		// A null version counts as lower than any version.
		if(other == null)return 1;
		UpdtVersion otherVersion = (UpdtVersion)other;
		// Both sides must be parsed before any field is read, because only fMajorVersion reflects
		// the lazy state.
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		if (otherVersion.fMajorVersion == NOTCALCULATED) otherVersion.parseVersion();
		if(this == other)return 0;
		// Si major est définie
		if(fMajorVersion == UNDEFINED_NUMBER){
			// An undefined number beats a defined one. For example, "4" > "4.1" > "4.1.3", so a
			// bare prefix acts as the top of its family.
			if (otherVersion.fMajorVersion >= 0) return 1;
		}else if(otherVersion.fMajorVersion == UNDEFINED_NUMBER) return -1;
		
		if(fMajorVersion > otherVersion.fMajorVersion) return 1;
		if(fMajorVersion < otherVersion.fMajorVersion) return -1;

		// Si medium est définie
		if(fMediumVersion == UNDEFINED_NUMBER){
			if (otherVersion.fMediumVersion >= 0) return 1;
		}else if(otherVersion.fMediumVersion == UNDEFINED_NUMBER) return -1;
		
		if(fMediumVersion > otherVersion.fMediumVersion) return 1;
		if(fMediumVersion < otherVersion.fMediumVersion) return -1;

		// Si minor est définie
		if(fMinorVersion == UNDEFINED_NUMBER){
			if (otherVersion.fMinorVersion >= 0) return 1;
		}else if(otherVersion.fMinorVersion == UNDEFINED_NUMBER) return -1;
		
		if(fMinorVersion > otherVersion.fMinorVersion) return 1;
		if(fMinorVersion < otherVersion.fMinorVersion) return -1;
		
		return 0;
	}

	/**
	 * Retourne true si les versions sont égales.
	 */
	public boolean equals(Object other) {
		if(other == null)return false;
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		UpdtVersion otherVersion = (UpdtVersion)other;
		if(otherVersion.fMajorVersion == NOTCALCULATED)otherVersion.parseVersion();
		// Compares only the parsed numbers, so "4.1" equals a version set with setVersion(4, 1).
		return fMajorVersion == otherVersion.fMajorVersion
			&& fMediumVersion == otherVersion.fMediumVersion
			&& fMinorVersion == otherVersion.fMinorVersion;
	}

	public int hashCode() {
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		return (fMajorVersion * 31 + fMediumVersion) * 31 + fMinorVersion;
	}

	/**
	 * Retourne true si this est un préfixe de cette version pour tous les champs définis.<br>
	 * Les champs non définis ne sont pas pris en compte.
	 * @param other The version
	 * @return true si this est le préfixe de other
	 */
	public boolean isPrefixOf(UpdtVersion other){
		// Undefined numbers in this are wildcards. For example, "4" is a prefix of 4.2.7, and
		// "4.2" is a prefix of 4.2.0, but "4.3" is not.
		if(other == null)return false;
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		if (other.fMajorVersion == NOTCALCULATED)other.parseVersion();
		//
		if(fMajorVersion == UNDEFINED_NUMBER)return true;
		if(fMajorVersion != other.fMajorVersion)return false;
		if(fMediumVersion == UNDEFINED_NUMBER)return true;
		if(fMediumVersion != other.fMediumVersion)return false;
		//
		if(fMediumVersion == UNDEFINED_NUMBER)return true;
		if(fMediumVersion != other.fMediumVersion)return false;
		if(fMinorVersion == UNDEFINED_NUMBER)return true;
		if(fMinorVersion != other.fMinorVersion)return false;
		//
		return true;
	}

	/**
	 * Retourne true si cette version est contenue entre max et min en comparaison de préfixe.<br>
	 * @param max Un préfixe de version ou null
	 * @param min Un préfixe de version ou null
	 * @return true ou false.
	 */
	public boolean isContainedIn(UpdtVersion max, UpdtVersion min){
		// The same object, or null, for both bounds means an exact-prefix match rather than a
		// range. Two nulls accept everything.
		if(max == min){
			return max != null ? max.isPrefixOf(this) : true;
		}
		// Si la max est définie la comparer
		if(max != null){
			// Because undefined numbers sort high, max "4" admits 4.9.9 but rejects 5.0.0.
			if(max.compareTo(this) < 0)return false;
		}
		// si la min est définie, accepter soit le préfixe soit la comparaison complète, afin de traiter 4 comme 4.0.0
		if(min != null){
			// The prefix test lets min "4" accept 4.0.0. A plain compareTo would put "4" above
			// 4.0.0 and reject it.
			if(min.isPrefixOf(this))return true;
			return min.compareTo(this) <= 0;
		}else return true;
	}
	

/*****************************************************************
*** Opérateur - Version majeure
*********************************************************************/
	public int getMajorVersion(){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		return fMajorVersion;
	}

	public void setMajorVersion(int major){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		fMajorVersion = major;
		fVersion = null;
	}
	
/*****************************************************************
*** Opérateur - Version Moyen
*********************************************************************/
	public int getMediumVersion(){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		return fMediumVersion;
	}

	public void setMediumVersion(int medium){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		fMediumVersion = medium;
		// A medium number without a major is not representable, so the major defaults to 0.
		if(fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED)fMajorVersion = 0;
		fVersion = null;
	}

/*****************************************************************
*** Opérateur - Version Mineur
*********************************************************************/
	public int getMinorVersion(){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		return fMinorVersion;
	}
	
	public void setMinorVersion(int minor){
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		fMinorVersion = minor;
		if(fMajorVersion == UNDEFINED_NUMBER || fMajorVersion == NOTCALCULATED)fMajorVersion = 0;
		if(fMediumVersion == UNDEFINED_NUMBER)fMediumVersion = 0;
		fVersion = null;
	}

/*****************************************************************
*** Le parseur de version.
*********************************************************************/
	/**
	 * Transforme la chaine fVersion, si elle n'est pas null, en les versions numériques.
	 */
	protected void parseVersion(){
		// Reset first so that a partial parse leaves later numbers undefined. For example, "4.x"
		// gives major 4 with medium undefined.
		fMajorVersion = UNDEFINED_NUMBER;
		fMediumVersion = UNDEFINED_NUMBER;
		fMinorVersion = UNDEFINED_NUMBER;
		if(fVersion == null || fVersion.length()==0){
			fVersion = "";
			return;
		}
		String version = fVersion;
		// cherche le premier point
		int pt1 = version.indexOf('.');
		if(pt1 < 0){
			// pas de '.' c'est une version majeure
			try{
				fMajorVersion = Integer.parseInt(version);
			}catch (NumberFormatException e) {
				// A bad number clears the text so that toString rebuilds it from what did parse.
				// For example, "4.x" becomes "4.".
				fVersion = null;
			}
		}else{
			try{
				fMajorVersion = Integer.parseInt(version.substring(0, pt1));
			}catch (NumberFormatException e) {
				fVersion = null;
			}
			// cherche le deuxième point
			int pt2 = version.indexOf('.', ++pt1);
			if(pt2 < 0){
				// pas de deuxième '.' : version majeure et moyenne
				try{
					fMediumVersion = Integer.parseInt(version.substring(pt1));
				}catch (NumberFormatException e) {
					fVersion = null;
				}
			}else{
				try{
					fMediumVersion = Integer.parseInt(version.substring(pt1, pt2));
				}catch (NumberFormatException e) {
					fVersion = null;
				}
				try{
					fMinorVersion = Integer.parseInt(version.substring(pt2+1));
				}catch (NumberFormatException e) {
					fVersion = null;
				}
			}
		}
	}
	
/*****************************************************************
*** La version en texte format maj.med.min
*********************************************************************/
	/**
	 * Retourne la version en cours en format maj '.' med '.' min
	 * <ul>
	 * <li>Recalcule fVersion s'il est null.
	 * </ul>
	 * @return String
	 */
	public String toString() {
		if(fVersion == null){
			StringBuffer sb = new StringBuffer(8);
			if(fMajorVersion != UNDEFINED_NUMBER){
				// Each defined number except the minor is followed by a dot. This gives "4.1.26",
				// but "4.1." and "4." for shorter versions.
				sb.append(fMajorVersion).append('.');
			}
			if(fMediumVersion != UNDEFINED_NUMBER){
				sb.append(fMediumVersion).append('.');
			}
			if(fMinorVersion != UNDEFINED_NUMBER){
				sb.append(fMinorVersion);
			}
			fVersion = sb.toString();
		}
		return fVersion;
	}
	
/*****************************************************************
*** Transformer la version pour être en path maj/med/min/
*********************************************************************/
	/**
	 * Retourne la version en cours en format maj '/' med '/' min
	 * 
	 * @param prefixe Eventuellement null ou un préfixe placé avant la version
	 * @param suffixe Eventuellement null ou un suffixe placé après la version
	 * @return String
	 */
	public String toLocalPath(String prefixe, String suffixe) {
		if(fMajorVersion == NOTCALCULATED)parseVersion();
		// The 8 extra characters size the buffer for the three numbers and their slashes. It grows
		// if needed.
		StringBuffer sb = new StringBuffer((prefixe != null ? prefixe.length():0) + 8 + (suffixe != null ? suffixe.length():0));
		// Produces paths such as "key/4/1/26/content". These are the folder levels that
		// UpdtMgr.xSearchLocalVersion walks.
		if(prefixe!=null)sb.append(prefixe).append('/');
		if(fMajorVersion != UNDEFINED_NUMBER){
			sb.append(fMajorVersion);
		}
		if(fMediumVersion != UNDEFINED_NUMBER){
			sb.append('/').append(fMediumVersion);
		}
		if(fMinorVersion != UNDEFINED_NUMBER){
			sb.append('/').append(fMinorVersion);
		}
		if(suffixe!=null)sb.append('/').append(suffixe);
		return sb.toString();
	}
	
/*****************************************************************
*** Les restrictions...
*********************************************************************/
	/**
	 * Prend la plus basse entre cette version et l'argument.
	 * @param v La version comme sup
	 * @return UpdtVersion
	 */
	public UpdtVersion restrictForMax(UpdtVersion v){
		
		// Ties keep this. Because undefined numbers sort high, "4" restricted by 4.2.0 gives
		// 4.2.0.
		return compareTo(v)>0 ? v : this; 
	}
	
	/**
	 * Prend la plus haute entre cette version et l'argument.<br>
	 * Si v est un préfixe de this, retourne this.
	 * @param v La version comme inf
	 * @return UpdtVersion
	 */
	public UpdtVersion restrictForMin(UpdtVersion v){
		// v must not be null. A prefix bound keeps the more specific this.
		if(v.isPrefixOf(this)) return this;
		return compareTo(v)<0 ? v : this; 
	}
	
	/**
	 * Retourne la version suivante de celle en cours en approximation numérique<br>
	 * <li>ex : 1.0.4 donne 1.0.5<br>                                            
	 * <li>ex : 1.0 donne 1.0.1                                   
	 * <li>ex : 1 donne 1.0.1                                     
	 * @return UpdtVersion
	 */
	public UpdtVersion getNextVersion() {
		UpdtVersion vers = new UpdtVersion();
		// Undefined numbers count as 0 and the minor is at least 1. For example, 1 gives 1.0.1
		// because -1+1=0 is raised to 1.
		vers.setVersion(Math.max(getMajorVersion(), 0), Math.max(getMediumVersion(), 0), Math.max(getMinorVersion()+1, 1));
		return vers;
	} 

}
