package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.composant.HComposantType;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Définition du chargement du type d'un composant WComposantPages.
 *
 */
public class HComposantTypePages extends HComposantType {
	/**
	 * Référence vers la donnée définissant le code de la page par défaut.
	 */
	protected IWADonnee fPageDefaut = IWADonnee.NULL;
	/**
	 * Référence vers la donnée définissant la "base" de la formule d'url des pages.
	 */
	protected IWADonnee fUrlPage= IWADonnee.NULL;
	/**
	 * Liste des pages contenues. Cette liste contient des instances de la classe {@link com.velvevo.m.ge.composant.pages.XPage XPage}.
	 */
	protected ArrayList fPageList = new ArrayList();
	/**
	 * Référence vers la donnée définissant le step appliqué
	 */
	protected IWADonnee fStep= IWADonnee.NULL;
	
	/**
	 * Constructeur.
	 */
	public HComposantTypePages(){
		super();
	}
	
	/**
	 * Retourne la page de code pCode {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_XXX_ATT_CODE TAG_XXX_ATT_CODE}. 
	 * @param pCode le code de la page recherchée.
	 * @return l'objet {@link com.velvevo.m.ge.composant.pages.XPage XPage} recherché. null si la page n'a pas été trouvée.
	 */
	public XPage hGetPage(String pCode) {
		// This is a linear scan that returns the first match. After a duplicate code, the page
		// that was added earlier is the one still found.
		for (int i = 0; i < fPageList.size(); i++) {
			// hGetCode is never null, because XPage replaces null with "defaut". Passing a null
			// pCode therefore simply finds nothing.
			if(	((XPage)fPageList.get(i)).hGetCode().equals(pCode) ){
				return (XPage)fPageList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Retourne la donnée définissant le code de la page par défaut {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGEDEFAUT TAG_PAGEDEFAUT}.
	 * @return la donnée.
	 */
	public IWADonnee hGetPageDefaut() {
		return fPageDefaut;
	}

	/**
	 * Retourne la donnée définissant la "base" de la formule d'url des pages.
	 * @return la donnée.
	 */
	public IWADonnee hGetUrlPage() {
		return fUrlPage;
	}

	/**
	 * Retourne la donnée de la configuration du step qu'il faut appliquer sur les pages.
	 * @return la donnée.
	 */
	public IWADonnee hGetStep() {
		return fStep;
	}
	
	/**
	 * Retourne la liste des pages contenues. Cette liste contient des instances de la classe {@link com.velvevo.m.ge.composant.pages.XPage XPage}.
	 * @return la liste.
	 */
	public List hGetPages() {
		return fPageList;
	}
	
	/**
	 * Ajoute une page. Les pages sont ajoutées par la classe {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages HCompTypeLoaderPages}.
	 * @param pPage la page.
	 */
	void xAddPage(XPage pPage) {
		// A duplicate code is only logged and the new page is still appended. The message says
		// only the last page is kept, but both stay in the list and hGetPage returns the first.
		if(hGetPage(pPage.hGetCode())!=null){
			HLogMgr.hPublishException(
				new StringBuffer().append("Deux pages avec le même code '").append(pPage.hGetCode()).
					append("' ont été déclarées dans le composant type '").append(this).append(
						". Seule la dernière page a été préservée.").toString());
		}
		// Pages are kept in declaration order, and this order is the one the component copies into
		// its array.
		fPageList.add(pPage);
	}
	
	/**
	 * Modifie la donnée de la configuration du step principal à utiliser.
	 * @param pDonnee l'objet {@link com.velvevo.m.co.donnee.IWADonnee IWADonnee} définissant le donnée.
	 */
	public void xSetStep(IWADonnee pDonnee) {
		// Unlike the other setters, this one is public. A later "step" element replaces any
		// earlier one.
		fStep= pDonnee;
	}

	/**
	 * Modifie la donnée définissant le code de la page par défaut {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_PAGEDEFAUT TAG_PAGEDEFAUT}.
	 * @param pDonnee l'objet {@link com.velvevo.m.co.donnee.IWADonnee IWADonnee} définissant le donnée.
	 */
	void xSetPageDefaut(IWADonnee pDonnee) {
		// If several "pagedefaut" elements appear, the last one wins. If none appears, the value
		// stays IWADonnee.NULL.
		fPageDefaut = pDonnee;
	}
	/**
	 * Modifie la donnée définissant la "base" de la formule d'url des pages.
	 * @param pDonnee l'objet {@link com.velvevo.m.co.donnee.IWADonnee IWADonnee} définissant le donnée.
	 */
	void xSetUrlPage(IWADonnee pDonnee) {
		fUrlPage= pDonnee;
	}
	
	/** {@inheritDoc} */
	protected Class xGetClassComposant(){		
		return sWComposantPagesClass == null ? (sWComposantPagesClass = classForName("com.velvevo.m.ge.composant.pages.WComposantPages")) : sWComposantPagesClass;		
	}
	static private Class sWComposantPagesClass;
	
	private static final long serialVersionUID = -2326537753853089540L;
	static Class classForName(String pClassName){
	  try {
	    return Class.forName(pClassName);
	  } catch (ClassNotFoundException pEx) {
	    throw new NoClassDefFoundError(pEx.getMessage());
	  }
	}

}
