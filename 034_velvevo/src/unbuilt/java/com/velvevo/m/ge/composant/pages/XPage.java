package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Page de chargement. Cette classe existe en (au moins) deux instances :<br>
 * - une définie pour un composant type,<br>
 * - une définie pour un composant (dont le parent est le composant type au dessus).<br>
 *
 */
public class XPage implements Serializable{
	/**
	 * Code identifiant la page.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_XXX_ATT_CODE
	 */
	protected String fCode=null;
	
	/**
	 * Donnée définissant l'activation de la page.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_ACTIF
	 */
	protected IWADonnee fActif=IWADonnee.NULL;
	
	/**
	 * Donnée définissant le modèle affichant la page.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_MODELE
	 */
	protected IWADonnee fModele=IWADonnee.NULL;

	/**
	 * Donnée définissant le script à appeler avant l'entrée dans la page.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_SCRIPTAVANTENTREE
	 */
	protected IWADonnee fScriptAvantEntree=IWADonnee.NULL;

	/**
	 * Donnée définissant le script à appeler avant la sortie de la page.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_SCRIPTAVANTSORTIE
	 */
	protected IWADonnee fScriptAvantSortie=IWADonnee.NULL;
	
	/**
	 * Liste associative entre une clé d'une zone dans la setion {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_ZONE pages\page\zone}
	 * et la donnée définissant la zone pour la page.
	 */
	protected Map fZoneList=new HashMap();
	
	/**
	 * Liste associative entre une clé d'une info dans la setion {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_INFO pages\page\info}
	 * et la donnée définissant la valeur pour la page.
	 */
	protected Map fInfoList=new HashMap();
	
	
	/**
	 * Declared as throwing Exception, but this body never throws. A null or empty code becomes
	 * "defaut", so hGetCode never returns null.
	 */
	public XPage(String pCode) throws Exception{
		fCode=pCode;
		if ( fCode==null || fCode.equals("") ) {
			fCode = "defaut"; 
		}
	}

	/**
	 * Retourne la donnée définissant l'activation de la page.
	 * @return la donné.
	 * @see  com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_ACTIF
	 */
	public final IWADonnee hGetActif() {
		return fActif;
	}

	/**
	 * Retourne le code de la page.
	 * @return le code.
	 */
	public final String hGetCode(){
		return fCode;
	}

	/**
	 * Retourne la donnée (instance et/ou liée au composant) définie pour une info.
	 * @param pCle la clé identifiant l'info.
	 * @return la donnée ou IWADonnee.NULL si l'info n'est pas définie.
	 */
	public final IWADonnee hGetInfo(String pCle) {
		IWADonnee vResult = (IWADonnee)fInfoList.get(pCle);
		// A missing key is mapped to IWADonnee.NULL, so callers never have to test for null.
		return vResult == null ? IWADonnee.NULL : vResult;
	}

	/**
	 * Retourne un itérateur sur la liste des entrées {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_INFO info} de la page.
	 * Les entries sont de type {@link java.util.Map.Entry Map.Entry}, avec comme clé la chaîne {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_XXX_ATT_CLE cle} et comme valeur IWADonnee.
	 * @return l'itérateur.
	 */
	public final Iterator hGetInfoEntries() {
		// The iterator works on the live map, so a removal through it changes this page.
		return fInfoList.entrySet().iterator();
	}
	
	/**
	 * Retourne un itérateur sur la liste des entrées {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_ZONE zone} de la page.
	 * Les entries sont de type {@link java.util.Map.Entry Map.Entry}, avec comme clé la chaîne {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_XXX_ATT_CLE cle} et comme valeur IWADonnee.
	 * @return l'itérateur.
	 * @see com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_ZONE
	 */
	public final Iterator hGetZoneEntries() {
		return fZoneList.entrySet().iterator();
	}

	/**
	 * Retourne la donnée définissant le modèle utilisé pour la page.
	 * @return la donnée.
	 * @see  com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGE_MODELE
	 */
	public final IWADonnee hGetModele(){
		return fModele;
	}
	
	/**
	 * Retourne la donnée définissant le script à appeler avant l'entrée dans la page.
	 * @return la donnée.
	 */
	public final IWADonnee hGetScriptAvantEntree() {
		return fScriptAvantEntree;
	}

	/**
	 * Retourne la donnée définissant le script à appeler avant la sortie de la page.
	 * @return la donnée.
	 */
	public final IWADonnee hGetScriptAvantSortie() {
		return fScriptAvantSortie;
	}

	/**
	 * Retourne la donnée (instance et/ou liée au composant) définie pour une zone.
	 * @param pCle la clé identifiant la zone.
	 * @return la donnée ou IWADonnee.NULL si la zone n'est pas définie.
	 */
	public final IWADonnee hGetZone(String pCle){
		IWADonnee vResult = (IWADonnee)fZoneList.get(pCle);
		// As with infos, an unknown zone key gives IWADonnee.NULL, not null.
		return vResult == null ? IWADonnee.NULL : vResult;
	}

	/**
	 * Initialisation de l'instance composant de la page. Cette méthode est appelée par {@link com.velvevo.m.ge.composant.pages.WComposantPages#wInit(Element,IHSource) WComposantPages.wInit(Element,IHSource)}.
	 * Les données de la page du composant type sont liées au composant principal.
	 * @param pPageCompType la page du type de composant utilisée pour l'intialisation.
	 * @param pComposant le composant principal
	 * @param pNodeRoot l'élément "composant" lui-même du composant principal.
	 * @param pSource la source utilisée pour l'évaluation des formules.
	 */
	public final void wInit(XPage pPageCompType, IWComposant pComposant, Element pNodeRoot, IHSource pSource) throws Exception{
		// On charge la donnée de l'activation
		try {
			// Every field is rebuilt from the type's page, not from this page's own values. This
			// method is only meaningful on a fresh copy.
			fActif = pPageCompType.hGetActif().wSetComposant(pComposant,pNodeRoot,pSource);
		} catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'attribut '").append(HCompTypeLoaderPages.TAG_PAGE_ACTIF).append("'").append("  de la page de code '").append(fCode).append("'.").toString());
		}
		// On charge la donnée du modèle
		try {
			fModele = pPageCompType.hGetModele().wSetComposant(pComposant,pNodeRoot,pSource);
		} catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'attribut '").append(HCompTypeLoaderPages.TAG_PAGE_MODELE).append("'").append("  de la page de code '").append(fCode).append("'.").toString());
		}
		// On charge la donnée du script avant entrée
		try {
			fScriptAvantEntree = pPageCompType.hGetScriptAvantEntree().wSetComposant(pComposant,pNodeRoot,pSource);
		} catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'attribut '").append(HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTENTREE).append("' de la page de code '").append(fCode).append("'.").toString());
		}
		// On charge la donnée du script avant sortie
		try {
			fScriptAvantSortie = pPageCompType.hGetScriptAvantSortie().wSetComposant(pComposant,pNodeRoot,pSource);
		} catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'attribut '").append(HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTSORTIE).append("' de la page de code '").append(fCode).append("'.").toString());
		}
		// The zone and info maps are read straight from the type page's fields. Iteration order
		// follows HashMap, so when several entries fail, which error is reported first is not
		// fixed.
		Iterator vIt = pPageCompType.fZoneList.entrySet().iterator();
		while (vIt.hasNext()) {
			Map.Entry vEntry = (Map.Entry) vIt.next();
			try {
				// Bound donnees go into this page's own maps. Keys are shared with the type page
				// and values are replaced by the bound results.
				fZoneList.put(vEntry.getKey(),((IWADonnee)vEntry.getValue()).wSetComposant(pComposant,pNodeRoot,pSource));
			} catch(Exception ex){
				throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'élément '").append(HCompTypeLoaderPages.TAG_PAGE_ZONE).append("' de clé '").append(vEntry.getKey()).append("' dans la page de code '").append(fCode).append("'.").toString());
			}
		}
		vIt = pPageCompType.fInfoList.entrySet().iterator();
		while (vIt.hasNext()) {
			Map.Entry vEntry = (Map.Entry) vIt.next();
			try {
				fInfoList.put(vEntry.getKey(), ((IWADonnee)vEntry.getValue()).wSetComposant(pComposant,pNodeRoot,pSource));
			} catch(Exception ex){
				throw (Exception)HLogMgr.hAddMessage(ex,new StringBuffer().append("Echec à l'initialisation de l'élément '").append(HCompTypeLoaderPages.TAG_PAGE_INFO).append("' de clé '").append(vEntry.getKey()).append("' dans la page de code '").append(fCode).append("'.").toString());
			}
		}
	}

	/**
	 * Traitement d'un élément au niveau d'un {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages HCompTypeLoaderPages}.
	 * @param pLoader le chargeur du type de composant.
	 * @param pUri l'URI de l'espace de noms.
	 * @param pLocalName le nom local de l'élément.
	 * @param pQName le nom qualifié de l'élément.
	 * @param pAttributes les attributs de l'élément.
	 * @return true si l'élément a été traité, false sinon.
	 * @throws Exception si une zone ou une info n'a pas de clé.
	 */
	protected boolean xStartElement(HCompTypeLoaderPages pLoader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception{
		// A page-level element returns false only when its name matches nothing below.
		boolean vResult=true;
		if (HCompTypeLoaderPages.TAG_PAGE_ZONE.equals(pLocalName)) {
			String vCle=pAttributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
			// A zone needs a non-empty "cle"; without one, loading fails at once instead of
			// storing the zone under an empty or null key.
			if(vCle==null || vCle.equals("") ) {
				throw HLogMgr.hNewException("Une zone de la page '"+fCode+"' n'a pas d'attribut '"+HCompTypeLoaderPages.TAG_XXX_ATT_CLE+"' défini dans le composant "+pLoader.hGetCompType()+".");
			} else {
				// If the same "cle" appears again, put replaces the earlier zone, so the last
				// declaration wins.
				fZoneList.put(vCle, pLoader.xNewDonnee(pAttributes));
			}
		}else if (HCompTypeLoaderPages.TAG_PAGE_INFO.equals(pLocalName)) {
			String vCle=pAttributes.getValue(HCompTypeLoaderPages.TAG_XXX_ATT_CLE);
			if(vCle==null || vCle.equals("") ) {
				throw HLogMgr.hNewException("Une info de la page '"+fCode+"' n'a pas de '"+HCompTypeLoaderPages.TAG_XXX_ATT_CLE+"' défini dans le composant "+pLoader.hGetCompType()+".");
			} else {
				fInfoList.put(vCle, pLoader.xNewDonnee(pAttributes));
			}	
		}else if (HCompTypeLoaderPages.TAG_PAGE_MODELE.equals(pLocalName)) {
			// When these single-valued elements repeat, the last occurrence overwrites the earlier
			// ones.
			fModele= pLoader.xNewDonnee(pAttributes);
		}else if (HCompTypeLoaderPages.TAG_PAGE_ACTIF.equals(pLocalName)) {
			fActif= pLoader.xNewDonnee(pAttributes);
		}else if (HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTENTREE.equals(pLocalName)) {
			fScriptAvantEntree= pLoader.xNewDonnee(pAttributes);
		}else if (HCompTypeLoaderPages.TAG_PAGE_SCRIPTAVANTSORTIE.equals(pLocalName)) {
			fScriptAvantSortie= pLoader.xNewDonnee(pAttributes);
		}else{
			vResult=false;
		}
		return vResult;
	}

	private static final long serialVersionUID = 4057564116121125683L;
}
