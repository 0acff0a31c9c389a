package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.WComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.m.ge.agent.pages.HAgentPages;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Composant principal gérant les informations pour le type "Pages".
 * Des données et {@link com.velvevo.m.ge.composant.pages.XPage pages} peuvent être ajoutées à un composant de ce type en les ajoutant au niveau de la loader de type principale.
 *
 */
public class WComposantPages extends WComposant{

	
	/**
	 * Référence vers la donnée définissant la "base" de la formule d'url des pages.
	 */
	protected IWADonnee fUrlPage = IWADonnee.NULL;
	/**
	 * Référence vers la donnée définissant le code de la page par défaut.
	 */
	protected IWADonnee fPageDefaut = IWADonnee.NULL;
	
	/**
	 * Pages ajoutées au composant.
	 */
	protected XPage[] fPages = null;
	/**
	 * Référence vers la donnée définissant le step appliqué aux pages
	 */
	protected IWADonnee fStep= IWADonnee.NULL;
	
	/**
	 * Constructeur du composant principal.
	 */
	public WComposantPages(){
	}
	
	/**
	 * Retourne la page de composant de code pCode {@link com.velvevo.m.ge.composant.pages.HCompTypeLoaderPages#TAG_XXX_ATT_CODE TAG_XXX_ATT_CODE}.
	 * @param pCode le code de la page recherchée.
	 * @return la page composant. null si la page n'a pas été trouvée.
	 */
	public final XPage hGetPage(String pCode){
		// fPages is null until wInit has run, so calling this method earlier throws
		// NullPointerException.
		for (int i = 0; i < fPages.length; i++) {
			if(fPages[i].hGetCode().equals(pCode)){
				return fPages[i];
			}
		}
		return null;
	}

	/**
	 * Retourne la donnée définissant le code de la page par défaut.
	 * @return la donnée.
	 */
	public IWADonnee hGetPageDefaut(){
		return fPageDefaut;
	}

	/**
	 * Retourne la donnée définissant la "base" de la formule d'url des pages.
	 * @return la donnée.
	 */
	public IWADonnee hGetUrlPage(){
		return fUrlPage;
	}

	/**
	 * Retourne la donnée de la configuration du step qu'il faut appliquer sur les pages.
	 * @return la donnée.
	 */
	public IWADonnee hGetStep(){
		return fStep;
	}
	
	/**
	 * Retourne les pages composants ajoutées au type de ce composant.
	 * @return le tableau.
	 */
	public final XPage[] hGetPages(){
		return fPages;
	}

	
	/**
	 * Instancie un agent pour le type "Pages".
	 * @param pInstance l'objet définissant l'instance de formation utilisée par l'agent.
	 * @return -l'instance.
	 */
	public IWAgent  hNewAgent(IWInstFormation pInstance) throws Exception{
		return new HAgentPages(this,pInstance);
	}
	
	protected void wInit(Element pNodeRoot, IHSource pSource)throws Exception{
		// On charge la page par défaut
		try{
			// Each type-level donnee is bound to this component. The NULL defaults are bound too,
			// so a type that declares nothing still goes through wSetComposant.
			fPageDefaut=((HComposantTypePages)fComposantType).hGetPageDefaut().wSetComposant(this,pNodeRoot,pSource);	
		}catch(Exception ex){
			// Each failure is wrapped with a message naming the step that failed, and the init
			// stops there. Fields already bound stay set.
			throw (Exception)HLogMgr.hAddMessage(ex,"Echec à l'initialisation de la page par défaut.");
		}
		// On charge l'étape
		try{
			fStep=((HComposantTypePages)fComposantType).hGetStep().wSetComposant(this,pNodeRoot,pSource);	
		}catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,"Echec à l'initialisation de l'étape (step) de la page.");
		}
		// On charge l'url des pages
		try{
			fUrlPage=((HComposantTypePages)fComposantType).hGetUrlPage().wSetComposant(this,pNodeRoot,pSource);	
		}catch(Exception ex){
			throw (Exception)HLogMgr.hAddMessage(ex,"Echec à l'initialisation de l'URL de la page.");
		}
		// On charge les pages
		List vList = ((HComposantTypePages)fComposantType).hGetPages();
		// The array keeps the type's order, duplicates included. Its size is the list's size, so
		// with no pages it is empty.
		fPages = new XPage[vList.size()];
		XPage vPageCompType=null;
		XPage vPageComposant = null;
		// Chaque page du type est recopiée et liée à ce composant
		for (int i = 0; i < fPages.length; i++) {
			vPageCompType = (XPage)vList.get(i);
			// A fresh page is built for this component, so the type's page, which all components
			// share, is never changed.
			vPageComposant = new XPage(vPageCompType.hGetCode());	
			// wInit binds every donnee of the type's page to this component. A failure propagates
			// before the slot is filled.
			vPageComposant.wInit( vPageCompType, this, pNodeRoot, pSource );
			fPages[i] = vPageComposant ;
		}
	}
	
	private static final long serialVersionUID = 2445664839944610296L;
}
