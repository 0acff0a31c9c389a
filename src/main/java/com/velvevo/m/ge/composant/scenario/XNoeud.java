package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.ge.agent.scenario.HDialogScenario;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.s.fw.log.HLogMgr;

import java.io.Serializable;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Base scenario node holding a key, a reference and entry and exit scripts. Type-level nodes act
 * as templates; wInit clones one per component.
 */
public abstract class XNoeud implements Serializable, Cloneable{

	/** Noeud de type singleton : L'agent liée est une instance d'un composant.<br/>*/
	public static final String NOEUDTYPE_SINGLETON = "singleton";

	/** Noeud de type liste : L'agent liée est une liste de composants.<br/>*/
	public static final String NOEUDTYPE_LISTE = "liste";

	/** Noeud de type Interactif : Le noeud doit intéragir avec l'utilisateur.<br/>*/
	public static final String NOEUDTYPE_INTERACTIF = "interactif";

	/** Noeud de type début de séquence : Ce noeud permet d'initialiser la séquence de départ.<br/>*/
	public static final String NOEUDTYPE_INIT = "init";

	/** Noeud de type fin de séquence : Ce noeud constitue la fin de séquence, il permet de servir de sortie nominale.<br/>*/
	public static final String NOEUDTYPE_FINAL = "final";

	protected String fCle = null;

	/**
	 * Defaults to the shared IAgentData.NULL. XNoeudFinal compares against it by identity to tell
	 * whether a reference was given.
	 */
	protected IAgentData fRef = IAgentData.NULL;

	protected IAgentData fScriptAvantEntree = IAgentData.NULL;

	protected IAgentData fScriptAvantSortie = IAgentData.NULL;

	protected int fPositionNoeud = 0;

	private static final long serialVersionUID = -8441307062827597130L;


	/**
	 * A null key becomes "", so hGetCle().equals(...) never throws.
	 */
	public XNoeud(String cle) {
		if (cle == null)
			fCle = "";
		else
			fCle = cle;
	}

	/**
	 * Adds nothing by default.
	 */
	public void hAddCodeAgentLie(List liens, IWAgent a, IWADialog dAppelant) throws Exception {
	}

	public String hGetCle() {
		return fCle;
	}
	
	public IAgentData hGetRef(){
		return fRef;
	}

	public abstract String hGetType();

	/**
	 * A missing, null or unknown type yields a singleton node.
	 */
	public final static XNoeud hNewNoeud(String cle, String type) throws Exception{
		XNoeud n = null;
		if (NOEUDTYPE_LISTE.equals(type)) {
			n = new XNoeudListe(cle);
		} else if (NOEUDTYPE_INIT.equals(type)) {
			n = new XNoeudInit(cle);
		} else if (NOEUDTYPE_FINAL.equals(type)) {
			n = new XNoeudFinal(cle);
		} else if (NOEUDTYPE_INTERACTIF.equals(type)) {
			n = new XNoeudInteractif(cle);
		} else {
			n = new XNoeudSingleton(cle);
		}
		return n;
	}

	public XNoeud wInit(WComposantScenario c, XPathContext pXPC) throws Exception {
		// The clone is shallow, so the key and position are shared. The three données are then
		// replaced with per-component values, leaving the template unchanged.
		XNoeud n = (XNoeud) clone();
		try {
			// Each field is wrapped separately so the error message names the one that failed.
			n.fRef = fRef.wSetComposant(c, pXPC);
		} catch (Exception ex) {
			throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'initialisation de la réfréence du noeud '" + fCle + "'.");
		}
		try {
			n.fScriptAvantEntree = fScriptAvantEntree.wSetComposant(c, pXPC);
		} catch (Exception ex) {
			throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTENTREE
					+ "'  du noeud '" + fCle + "'.");
		}
		try {
			n.fScriptAvantSortie = fScriptAvantSortie.wSetComposant(c, pXPC);
		} catch (Exception ex) {
			throw (Exception) HLogMgr.hAddMessage(ex, "Echec à l'initialisation de l'attribut '" + HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTSORTIE
					+ "' du noeud '" + fCle + "'.");
		}
		return n;
	}

	/**
	 * Génère une instruction de script permettant d'obtenir et d'activer le noeud suivant. <br/>
	 */
	public void wScriptGetNext(StringBuffer script, HDialogScenario baseDialog) throws Exception {
		// Transitions are tried first, and the first one that writes a script ends the search.
		// Otherwise the next node by position is tried. If it cannot be entered, the search
		// continues from that node. Example: with 3 nodes, from position 1, if node 2 refuses,
		// node 2's wScriptGetNext finds 2+1 >= 3 and goes to the end.
		WComposantScenario c = (WComposantScenario) baseDialog.hGetAgent().hGetComposant();
		XTransition[] transitions = c.hGetTransitionsSuiv();
		for (int i = 0; i < transitions.length; i++) {
			if (transitions[i].wScript(script, this, baseDialog, true))
				return;
		}
		XNoeud[] listeNoeuds = c.hGetNoeuds();
		if (fPositionNoeud + 1 < listeNoeuds.length) {
			boolean b = listeNoeuds[fPositionNoeud + 1].wScriptGoToNoeud(script,baseDialog,true);
			if(!b){
				listeNoeuds[fPositionNoeud + 1].wScriptGetNext(script,baseDialog);
			}
		} else {
			baseDialog.wScriptGoToFin(script,true);
		}
	}

	/**
	 * Génère une instruction de script permettant d'obtenir et d'activer le noeud précédent. <br/>
	 */
	public void wScriptGetPrec(StringBuffer script, HDialogScenario baseDialog) throws Exception {
		WComposantScenario c = (WComposantScenario) baseDialog.hGetAgent().hGetComposant();
		XTransition[] transitions = c.hGetTransitionsPrec();
		for (int i = 0; i < transitions.length; i++) {
			if (transitions[i].wScript(script, this, baseDialog, false))
				return;
		}
		XNoeud[] listeNoeuds = c.hGetNoeuds();
		// Mirror of wScriptGetNext: moving back from position 0 goes to the end with sensDirect
		// false.
		if (fPositionNoeud > 0) {
			boolean b = listeNoeuds[fPositionNoeud - 1].wScriptGoToNoeud(script,baseDialog,false);
			if(!b){
				listeNoeuds[fPositionNoeud - 1].wScriptGetPrec(script,baseDialog);
			}
		} else {
			baseDialog.wScriptGoToFin(script,false);
		}
	}

	public abstract boolean wScriptGoToNext(StringBuffer script, HDialogScenario baseDialog) throws Exception;
	public abstract boolean wScriptGoToNoeud(StringBuffer script, HDialogScenario baseDialog, boolean sensDirect) throws Exception;
	public abstract boolean wScriptGoToPrec(StringBuffer script, HDialogScenario baseDialog) throws Exception;

	
	/**
	 * Returns false for tags it does not handle. ref and listeref both set fRef, so the later one
	 * wins.
	 */
	protected boolean xStartElement(HCompTypeLoaderScenario tl, String xParamETns, String xParamEName, String qName, Attributes xParamAs) throws Exception {
		boolean ret = true;
		if (HCompTypeLoaderScenario.TAG_NOEUD_LISTEREF.equals(xParamEName)) {//Sp typique à chaque type de noeud
			fRef = tl.xNewDonnee(xParamAs);
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_REF.equals(xParamEName)) {//Sp typique à chaque type de noeud
			fRef = tl.xNewDonnee(xParamAs);
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTENTREE.equals(xParamEName)) {
			fScriptAvantEntree = tl.xNewDonnee(xParamAs);
		} else if (HCompTypeLoaderScenario.TAG_NOEUD_SCRIPTAVANTSORTIE.equals(xParamEName)) {
			fScriptAvantSortie = tl.xNewDonnee(xParamAs);
		} else {
			ret = false;
		}
		return ret;
	}

}
