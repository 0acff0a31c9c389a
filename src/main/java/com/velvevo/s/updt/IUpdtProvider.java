package com.velvevo.s.updt;

import com.velvevo.s.fw.util.xml.IHXmlWriter;

import java.net.URL;
import java.util.List;

/**
 * Fournisseur de mises à jour.<br>
 * Un fournisseur est retourné par la méthode {@link IUpdtMgr#loadProvider(URL, boolean)}.<br>
 * L'objet retourné gère un fichier '.xml' qui décrit les mises à jour disponibles pour les {@link IUpdtRes}.<br>
 * <br>
 * Notions de versions des ressources :
 * <ol>
 * <li>la version la plus haute est toujours la préférée.
 * <li>la version d'une ressource est en 3 nombres.
 * <li>une version "valide" doit être comprise entre 2 seuils :
 * <ol>
 * <li>la version minimum, correspond à la rétro-compatibilité qu'on s'autorise.
 * <li>la version maximum, correspond au risque de rupture pris en intégrant une version.
 * </ol>
 * </ol>
 */
public interface IUpdtProvider {

/*****************************************************************
*** l'URL du provider.
*********************************************************************/
	/**
	 * Retourne l'URL du fournisseur de mises à jour (le fichier .xml).
	 * 
	 * @return URL
	 */
	public URL getUrl();

/*****************************************************************
*** le gestionnaire de mises à jour.
*********************************************************************/
	/**
	 * Crée un traitant de contenu.
	 * 
	 * @return IUpdtContentHanlder
	 */
	public IUpdtContentHanlder createContentHandler();
	
/*****************************************************************
*** rechercher des res à mettre à jour.
*********************************************************************/
	/**
	 * Recherche la version la plus haute de la ressource.<br>
	 * Le résultat dépend en plus des versions min et max demandées et du niveau "forceUpToDate".
	 * 
	 * @param resKey La clef de la ressource
	 * @param forceUpToDate Si false retourne la plus haute version telle que min <= version <= max
	 * sinon (forceUpToDate == true) retourne la version (x.y.z) telle que min.getMajorVersion()<=x<=max.getMajorVersion()
	 * et min.getMediumVersion()<=y<=max.getMediumVersion().
	 * Cela signifie avec forceUpToDate == true on accepte la version UpdtVersion(min.major, min.medium, xz) inférieure à min.
	 * @param min La version min tolérée
	 * @param max La version max tolérée
	 * @return null si pas de version correspondant aux critères, l'objet IUpdtRes sinon.
	 * @throws Exception En cas d'erreur...
	 */
	public IUpdtRes lookForUpdates(String resKey, boolean forceUpToDate, boolean purgeOld, UpdtVersion min, UpdtVersion max) throws Exception;
	
	/**
	 * Ajoute les resources à mettre à jour à la liste datasUpdts.<br>
	 * Le résultat dépend en plus des versions min et max demandées et des versions disponibles
	 * dans le provider.
	 * 
	 * @param datasUpdts Le résultat
	 * @param forceUpToDate Si false retourne la plus haute version telle que min <= version <= max
	 * sinon (forceUpToDate == true) retourne la version (x.y.z) telle que min.getMajorVersion()<=x<=max.getMajorVersion()
	 * et min.getMediumVersion()<=y<=max.getMediumVersion().
	 * Cela signifie avec forceUpToDate == true on accepte la version UpdtVersion(min.major, min.medium, xz) inférieure à min.
	 * @param min La version min tolérée
	 * @param max La version max tolérée
	 */
	public void appendAllUpdtRes(List datasUpdts, boolean forceUpToDate, boolean purgeOld, UpdtVersion min, UpdtVersion max);
	
	/**
	 * Installs every resource this provider describes. The flags are passed through unchanged by
	 * UpdtMgr.installResFromJar, whose own names for them are appendFiles, installOnly and silent.
	 * Exceptions are propagated to the caller.
	 */
	public void installAllRes(boolean forceUpToDate, boolean quiet, boolean force)throws Exception;

	
/*****************************************************************
*** Avoir les valeurs globales des versions (max, min)
*********************************************************************/
	public UpdtVersion getMaxVersionForRes(String resKey);
	
	/**
	 * Global lower bound declared for the resource, paired with getMaxVersionForRes. Under the
	 * ordering in UpdtVersion.compareTo, an undefined number sorts above any defined one. A bound
	 * such as "4" therefore covers the whole 4.x.x family.
	 */
	public UpdtVersion getMinVersionForRes(String resKey);

/*****************************************************************
*** Le titre.
*********************************************************************/
	/**
	 * Retourne le titre enregistré pour cette ressource.
	 * @return String
	 */
	public String getTitleRes(String resKey);

/*****************************************************************
*** sauver le fichier xml dans un writer.
*********************************************************************/
	public boolean writeXml(String histoFolder, IHXmlWriter writer)throws Exception;

}
