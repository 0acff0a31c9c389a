package com.velvevo.m.ge.composant.scenario;

import com.velvevo.m.co.composant.HComposantTypeLoader;

import org.xml.sax.Attributes;

/**
 * Loads a scenario component type from SAX events. While a noeud or transition element is open,
 * its child elements go to that object; anything else goes to the parent loader.
 */
public class HCompTypeLoaderScenario extends HComposantTypeLoader{

	/**L'élément XML contenant les noeuds d'un composant scénario */
	public static final String TAG_LISTENOEUDS = "listenoeuds";
	/**L'élément XML contenant les transitions suivantes d'un composant scénario */
	public static final String TAG_TRANSITIONSSUIV = "transitionssuiv";
	/**L'élément XML contenant des transitions précédentes d'un composant scénario */
	public static final String TAG_TRANSITIONSPREC = "transitionsprec";

	/**L'élément XML contenant un noeud dans un composant scénario */
	public static final String TAG_NOEUD = "noeud";
	/**L'attribut du noeud permettant l'attribution d'un type de noeud */
	public static final String TAG_NOEUD_ATT_TYPE = "type";
	/**L'élément XML contenant la référence du noeud */
	public static final String TAG_NOEUD_REF = "ref";
	/**L'élément XML contenant une liste de ref */
	public static final String TAG_NOEUD_LISTEREF = "listeref";
	/**L'élément XML contenant la liste des clés d'un noeud */
	public static final String TAG_NOEUD_SELECTION = "selection";
	/**L'élément XML contenant la clé par défaut du noeud du noeuds */
	public static final String TAG_NOEUD_DEFAUT = "defaut";
	/**L'élément XML contenant la liste des clés d'un noeud */
	public static final String TAG_NOEUD_LISTEKEYSREF = "listecleref";
	/**L'élément XML contenant un script avant l'entrée  */
	public static final String TAG_NOEUD_SCRIPTAVANTENTREE = "scriptavantentree";
	/**L'élément XML contenant un script avant la sortie  */
	public static final String TAG_NOEUD_SCRIPTAVANTSORTIE = "scriptavantsortie";

	/**L'élément XML contenant une transition */
	public static final String TAG_TRANSITEM = "transition";
	/**L'attribut d'un élément transition contenant la clé du noeud de départ d'une transition */
	public static final String TAG_TRANSITEM_DE = "de";
	/**L'attribut d'un élément transition contenant la clé du noeud de destination d'une transition */
	public static final String TAG_TRANSITEM_VERS = "vers";
	/**L'élément XML contenant une condition (donnée) */
	public static final String TAG_TRANSITEM_CONDITION = "condition";
	/**L'élément XML contenant un script de passage (donnée) */
	public static final String TAG_TRANSITEM_SCRIPTPASSAGE = "scriptpassage";
	
	/**Attribut d'un élément de propriété */
	public static final String TAG_XXX_ATT_CODE = "code";
	/**Attribut d'un élément de propriété */
	public static final String TAG_XXX_ATT_CLE = "cle";


	/** Le noeud en cours de chargement*/
	protected XNoeud fCurrentNoeud = null;
	/** La transition en cours de chargement*/
	protected XTransition fCurrentTransition = null;
	/** Détermine si les transitions suivantes sont en cours de chargement */
	protected boolean fCurrentTransitionsSuiv = true;


	public HCompTypeLoaderScenario() {
		super("agentulbase");
	}

	@Override
	protected void xEndElement(String xParamETns, String xParamEName, String qName) throws Exception {
		if (fCurrentNoeud != null && xParamEName.equals(TAG_NOEUD)) {
			fCurrentNoeud = null;
		} else if (fCurrentTransition != null && xParamEName.equals(TAG_TRANSITEM)) {
			fCurrentTransition = null;
		} else {
			super.xEndElement(xParamETns, xParamEName, qName);
		}
	}

	private static Class hComposantTypeScenarioClass; 
	@Override
	public Class xGetClassComposantType() {
		// The lazy cache is not synchronized. Concurrent first calls can only repeat the same
		// Class.forName lookup.
		if(hComposantTypeScenarioClass == null){
			hComposantTypeScenarioClass = classForName("com.velvevo.m.ge.composant.scenario.HComposantTypeScenario");
		}
		return hComposantTypeScenarioClass;
	}

	@Override
	protected boolean xStartElement(String xParamETns, String xParamEName, String qName, Attributes xParamAs) throws Exception {
		boolean ret = true;
		// Until the parent loader has set fCurrentCompType, every element is handled by the
		// parent.
		if (fCurrentCompType != null) {
			HComposantTypeScenario compScenario = (HComposantTypeScenario) fCurrentCompType;
			if (TAG_NOEUD.equals(xParamEName)) {
				fCurrentNoeud = XNoeud.hNewNoeud(xParamAs.getValue(TAG_XXX_ATT_CLE), xParamAs.getValue(TAG_NOEUD_ATT_TYPE));
				compScenario.xAddNoeud(fCurrentNoeud);
			} else if (fCurrentNoeud != null) {
				fCurrentNoeud.xStartElement(this, xParamETns, xParamEName, qName, xParamAs);
			} else if (TAG_TRANSITEM.equals(xParamEName)) {
				fCurrentTransition = new XTransition();
				// The flag starts true and xEndElement never resets it. A transition goes to the
				// list of the last transitionssuiv or transitionsprec element seen, or to the
				// following list if there was none.
				if (fCurrentTransitionsSuiv) {
					compScenario.xAddTransitionSuiv(fCurrentTransition);
				} else {
					compScenario.xAddTransitionPrec(fCurrentTransition);
				}
			} else if (fCurrentTransition != null) {
				fCurrentTransition.xStartElement(this, xParamETns, xParamEName, qName, xParamAs);
			} else if (TAG_TRANSITIONSSUIV.equals(xParamEName)) {
				fCurrentTransitionsSuiv = true;
			} else if (TAG_TRANSITIONSPREC.equals(xParamEName)) {
				fCurrentTransitionsSuiv = false;
			} else if (TAG_LISTENOEUDS.equals(xParamEName)) {
				// simple conteneur des noeuds : rien à charger
			} else {
				ret = super.xStartElement(xParamETns, xParamEName, qName, xParamAs);
			}
		} else {
			ret = super.xStartElement(xParamETns, xParamEName, qName, xParamAs);
		}
		return ret;
	}
	/**
	 * Turns the checked ClassNotFoundException into an Error so callers need no throws clause.
	 */
	static Class classForName(String name){
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
