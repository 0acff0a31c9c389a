package com.velvevo.m.co.univers.fs;

import com.velvevo.m.co.composant.IHComposantType;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.service.IWService;
import com.velvevo.m.co.univers.HUpdates;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.s.fw.chrono.HChrono;
import com.velvevo.s.fw.chrono.HChronoMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class WPrescription implements IWPrescription, ISrcAliasResolver, Comparable {

	public static HChrono sChrono = HChronoMgr.hRegister(WPrescription.class, "sChrono");

	// Les reader xml sont réutilisés via un pool
	protected static ArrayList sPoolSaxParsers = new ArrayList();

	/**
	 * Readers come from a pool, the most recently released one first. New readers do not load
	 * external DTDs. Only SAXParser instances may go through the pool, because of the casts.
	 */
	protected static final XMLReader xGetXmlReader() throws Exception {
		synchronized (sPoolSaxParsers) {
			int vI = sPoolSaxParsers.size();
			if (vI > 0)
				return (SAXParser) sPoolSaxParsers.remove(vI - 1);
		}
		SAXParser vReader = new SAXParser();
		vReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return vReader;
	}

	/**
	 * The reader is reset before going back into the pool; the caller must not use it after this
	 * call.
	 */
	protected static final void xFreeXmlReader(XMLReader pReader) {
		synchronized (sPoolSaxParsers) {
			((SAXParser) pReader).reset();
			sPoolSaxParsers.add(pReader);
		}
	}

	// Filtre des fichiers co et fc
	protected XFilter sFilterFiles = new XFilter();

	public static class XFilter {
		protected String fExt = ".xml";

		/**
		 * Case-insensitive suffix test: "a/b.XML" is accepted. A URI shorter than the extension
		 * gives a negative offset, so regionMatches returns false.
		 */
		public boolean hIsAccepted(ISrcNode pSource) throws Exception {
			String vUri = pSource.getSrcUri();
			if (pSource.getSrcUri().regionMatches(true, vUri.length() - fExt.length(), fExt, 0, fExt.length()))
				return true;
			return false;
		}
	};

	protected IWUnivers fUnivers = null;
	protected WContenuMgrFs fContenuMgr = null;

	// fDocSource peut rester null lorsque l'univers se charge depuis un
	// répertoire et non depuis des fichiers serialisés.
	protected String fID = null;
	SrcFeaturePaths.SrcNodeResolver fDocSourceDeclaration = null; // La source du fichier de déclaration
	ISrcNode fFolderSourceReFo = null; // Le dossier resfo qui contient les fichiers res

	// Les données contenues dans le fichier de déclaration.
	// Ces données sont accessibles lorsque la prescription est mise à jour
	protected XDeclarationPrescr fDeclaration = null;

	// URI de propriétés de la prescription. Ce sont elles qui nous permette de
	// résoudre les
	// uri fournies dans la déclaration, ainsi qu'à travers les composants.
	protected String fUriFC = null; // doit être initialisé à null
	protected String fUriFormation = null;
	protected HashMap fComposantMap = new HashMap(64);
	protected Map fServices = null; // Les déclarations de services de la prescription
	protected Map fComposantTypeList = null; // Ce sont les composants types chargés par la feuille de comportement
	protected String fUriCO = null; // doit être initialisé à null
	protected String fUriRE = null; // doit être initialisé à null
	protected Date fDateLastCompil = null;

	// Etat : -1 : non déterminé, 1 : non compilé, 2:
	// fichier serialisé existant non lu ; 3 compilé
	protected int fEtat = -1;

	public WPrescription(IWUnivers pUnivers, String pID) throws Exception {
		fID = pID;
		fUnivers = pUnivers;
	}

	public WPrescription(IWUnivers pUnivers, String pID, ISrcNode pDocSource) throws Exception {
		fID = pID;
		fUnivers = pUnivers;
		fDocSourceDeclaration = SrcFeaturePaths.newSrcNodeResolver(pDocSource, this);
	}

	/**
	 * declaration.obj is tried first unless the universe code is "gen". Any read failure clears
	 * fDeclaration and falls back to parsing declaration.xml, which then rewrites declaration.obj.
	 * Fields read before a failure, such as the declaration source, are kept and reused by the
	 * fallback.
	 */
	public final void wInit() throws Exception {
		fContenuMgr = (WContenuMgrFs) fUnivers.hGetContenuMgr();
		InputStream vDeclarationIs = null;
		ObjectInputStream vOis = null;
		String vUriOfExceptionLoadDeclaration = null;
		if (wIsCompilDeclPersistant()) {
			try {
				vUriOfExceptionLoadDeclaration = xGetUriFormation().concat("declaration.obj");
				vDeclarationIs = fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionLoadDeclaration).newInputStream(false);
				if (vDeclarationIs != null) {
					vOis = new ObjectInputStream(vDeclarationIs);
					try {
						// Les sources sont sérialisées par leur uri dans l'espace source.
						fDocSourceDeclaration = SrcFeaturePaths.newSrcNodeResolver(fUnivers.hGetEspaceSources().findNodeByUri((String) vOis.readObject()), this);
						fFolderSourceReFo = fUnivers.hGetEspaceSources().findNodeByUri((String) vOis.readObject());
						fDeclaration = (XDeclarationPrescr) vOis.readObject();
						fServices = (Map) vOis.readObject();
						vOis.close();
						vOis = null;
					} finally {
						if (vOis != null)
							vOis.close();
					}
				}
			} catch (Exception ex) {
				fDeclaration = null;
				HLogMgr.hPublishException(ex, "La lecture de la sérialisation de '" + vUriOfExceptionLoadDeclaration + "' a échouée.");
			}
		}
		if (fDeclaration == null) {
			// Lors de la création du composant prescription, la source n'est pas disponible souvent. Sa recherche est donc
			// tardive, c'est précisément ici!
			if (fDocSourceDeclaration == null) {
				vUriOfExceptionLoadDeclaration = xGetUriFormation().concat("declaration.xml");
				ISrcNode vDocSourceDeclaration = fUnivers.hGetEspaceSources().findNodeByUri(vUriOfExceptionLoadDeclaration);
				if (vDocSourceDeclaration.getContentStatus() != 1)
					throw HLogMgr.hNewException("Le chargement du fichier de déclaration '" + vUriOfExceptionLoadDeclaration
							+ "' de la prescription '" + hGetID() + "' à partir de l'espace source a échoué.");
				fDocSourceDeclaration = SrcFeaturePaths.newSrcNodeResolver(vDocSourceDeclaration, this);
			}
			xReadDeclarationFromDocSource();
			// This must come after the declaration is read: wGetUriSourceRE caches its first
			// answer, so calling it earlier would fix the default "re/" folder.
			if (fFolderSourceReFo == null)
				fFolderSourceReFo = fUnivers.hGetEspaceSources().findNodeByUri(wGetUriSourceRE());
			xSaveDecl();
		}
	}

	/**
	 * IDs compare ignoring case. Anything that is not an IWPrescription compares as equal.
	 */
	public int compareTo(Object pObj) {
		int vRet = 0;
		if (pObj instanceof IWPrescription) {
			IWPrescription vPrescription = (IWPrescription) pObj;
			vRet = hGetID().compareToIgnoreCase(vPrescription.hGetID());
		}
		return vRet;
	}

	/**
	 * A service with the same code replaces the previous one before the contenu manager
	 * initialises the new one.
	 */
	public synchronized void hAddService(IWService pServ) throws Exception {
		if (fServices == null)
			fServices = new HashMap();
		fServices.put(pServ.hGetCode(), pServ);
		fUnivers.hGetContenuMgr().hInitServicePrecsription(this, pServ);
	}

	public synchronized void hCheckUpdate(HUpdates pUpdateStack) throws Exception {
		return;
	}

	/**
	 * Donne la description (une phrase descriptive) de la prescription
	 * 
	 * @return la description de la prescription
	 */
	public final String hGetDescriptionIntitule() {
		// Any error reading the declaration, including a null one, is logged and the fallback is
		// used: ID "abc" gives "Formation abc".
		String vI = null;
		try {
			vI = xGetDeclaration().fIntitule;
		} catch (Exception ex) {
			HLogMgr.hPublishException(ex);
		}
		if (vI == null) {
			vI = "Formation ".concat(hGetID());
		}
		return vI;
	}

	/**
	 * Donne l'état de la prescription
	 * 
	 * @return 1 : aucun composant en mémoire et pas de fichier co.obj lisible
	 *         2 : le fichier co.obj existe mais les composants ne sont pas chargés en mémoire
	 *         3 : les composants sont chargés en mémoire
	 */
	public final int hGetEtat() {
		// Computed once and cached. Only unload, removal or a successful xLoadCo change it again.
		// State 2 only means co.obj could be opened. Any error there leaves state 1.
		if (fEtat < 0) {
			if (fComposantMap.size() > 0)
				fEtat = 3;
			else {
				fEtat = 1;
				InputStream vIs = null;
				try {
					vIs = fUnivers.hGetEspaceComposants().findNodeByUri(xGetUriFormation().concat("co.obj")).newInputStream(false);
					if (vIs != null) {
						vIs.close();
						fEtat = 2;
					}
				} catch (Exception e) {
				}
			}
		}
		return fEtat;
	}

	/**
	 * Donne l'identifiant de la prescription
	 * 
	 * @return l'identifiant de la prescription
	 */
	public final String hGetID() {
		return fID;
	}

	/**
	 * Donne l'identifiant du composant racine du comportement.
	 * 
	 * @return l'identifiant du composant racine du comportement.
	 */
	public final String hGetIdNoeudDepart() throws Exception {
		// Without an explicit root, the root is found by type code. The loop does not stop, so
		// with several matches the last one in HashMap order wins. The result is stored in the
		// declaration, and null is returned when nothing matches.
		String vCodeComposant = xGetDeclaration().fIdCompRacine;
		if (vCodeComposant == null) {
			String vCodeType = xGetDeclaration().fCodeCompTypeRoot;
			if (vCodeType != null) {
				IWComposant vComponant;
				for (Iterator i = xGetComposantMap().values().iterator(); i.hasNext();) {
					vComponant = (IWComposant) i.next();
					if (vComponant.hGetComposantType().hGetCode().equals(vCodeType)) {
						vCodeComposant = vComponant.hGetCode();
						// On met à jour la déclaration. Les prochains appels ne passeront pas cette méthode
						xGetDeclaration().fIdCompRacine = vCodeComposant;
					}
				}
			}
		}
		return vCodeComposant;
	}

	/**
	 * Donne la date de dernière compilation des composants.
	 * 
	 * @return la date de dernière compilation des composants.
	 */
	public Date hGetLastCompilationDate() {
		return fDateLastCompil;
	}

	/**
	 * Donne une liste d'IWComposant
	 * 
	 * @return la liste
	 */
	public Iterator hGetListOfComposants() {
		return fComposantMap.values().iterator();
	}

	/**
	 * Donne la liste des feuilles de comportement définies dans la prescription. On donne la liste des composants typesdéclarés dans
	 * les feuilles de comportement
	 * 
	 * @return La liste des feuilles de comportement (Iterator de IHComposantType).
	 */
	public Iterator hGetListOfFeuillesDeComportement() {
		return fComposantTypeList.values().iterator();
	}

	/**
	 * Donne les informations liées à un service ou null si ce service n'existe pas.
	 * 
	 * @return le service recherché
	 */
	public final IWService hGetService(String pCodeServ) throws Exception {
		if (fServices != null)
			return (IWService) fServices.get(pCodeServ);
		return null;
	}

	public final IWUnivers hGetUnivers() {
		return fUnivers;
	}

	public final boolean hHaveService(String pCodeServ) throws Exception {
		return fServices == null ? false : fServices.containsKey(pCodeServ);
	}

	/**
	 * Each source parsed by this class gets the prescription as alias resolver, so aliases in
	 * those documents resolve for this prescription.
	 */
	public String resolveAlias(String pEntiteAlias) throws Exception {
		return fUnivers.hGetContenuMgr().hResolveUrl(pEntiteAlias, this);
	}

	public String toString() {
		return new StringBuffer().append("<prescription id=\"").append(fID).append("\">").append(fUnivers).append("</prescription>")
				.toString();
	}

	public synchronized void wAddComposant(IWComposant pComposant) {
		xGetComposantMap().put(pComposant.hGetCode(), pComposant);
	}

	public synchronized void wAddComposantType(IHComposantType pComposantType) {
		if (fComposantTypeList == null)
			fComposantTypeList = new HashMap();
		fComposantTypeList.put(pComposantType.hGetCode(), pComposantType);
	}

	public final Object wGetContenuMgrInfo() {
		return null;
	}

	public final String wGetUriPublicationRE() {
		return wGetUriSourceRE();
	}

	public final String wGetUriPublicationSE() {
		return xGetUriFormation().concat("se/");
	}

	/**
	 * The declaration's folder wins over the default "<formation>/co/". The value is cached until
	 * wRemovePrescr, so wSetUriCo has no effect on an URI already computed.
	 */
	public final String wGetUriSourceCO() {
		if (fUriCO == null) {
			if (fDeclaration != null)
				fUriCO = fDeclaration.fDossierCo;
			if (fUriCO == null)
				fUriCO = xGetUriFormation().concat("co/");
		}
		return fUriCO;
	}

	public final String wGetUriSourceFC() {
		if (fUriFC == null) {
			if (fDeclaration != null)
				fUriFC = fDeclaration.fDossierFc;
			if (fUriFC == null)
				fUriFC = xGetUriFormation().concat("fc/");
		}
		return fUriFC;
	}

	public final String wGetUriSourceRE() {
		if (fUriRE == null) {
			if (fDeclaration != null)
				fUriRE = fDeclaration.fDossierReFo;
			if (fUriRE == null)
				fUriRE = xGetUriFormation().concat("re/");
		}
		return fUriRE;
	}

	/**
	 * Renseigne si la compilation des composants est sérialisée dans co.obj.
	 * 
	 * @return false si la prescription a un service "generateur", true sinon.
	 */
	public final boolean wIsCompilCoPersistant() throws Exception {
		// A "generateur" service disables co.obj both for reading and for writing.
		if (hGetService("generateur") != null)
			return false;
		// Les composants (WComposant) ne sont pas sérialisables : ils sont recompilés depuis les
		// sources au chargement de la prescription.
		return false;
	}

	public final boolean wIsCompilDeclPersistant() throws Exception {
		if (fUnivers.hGetCode().equals("gen"))
			return false;
		return true;
	}

	/**
	 * Détermine si la compilation en mémoire des feuilles de comportement doit simplement être lue à partir d'une sérialisation
	 * plutot que d'etre compilées. Dans tous les cas, si une séreliasation n'existe pas, la compilation et la sérialisation seront
	 * effectuées.
	 * 
	 * @return true si la compilation doit être lue. Si ce flag est à false, alors la compilation ne pourra "persister" à la fin d'une
	 *         transaction et à un redémarrage de l'ios
	 */
	public final boolean wIsCompilFcPersistant() throws Exception {
		// Always false, so xLoadFc never reads fc.obj and xSaveFc writes nothing.
		return false;
	}

	public final boolean wIsCopyReInPublication() throws Exception {
		if (hGetService("generateur") != null)
			return false;
		return true;
	}

	/**
	 * fDocSourceDeclaration must be set, by the constructor or by wInit.
	 */
	public final boolean wIsDocSourceDeclarationEqual(ISrcNode pDocSource) throws Exception {
		return fDocSourceDeclaration.getSrcUri().equals(pDocSource.getSrcUri());
	}

	/**
	 * Compile ou Charge la prescription en mémoire à partir d'un fichier de sérialisation ou en compilant les sources si besoin.
	 */
	public final void wLoadOrCompile() throws Exception {
		// Etat 3 : on ne va rien faire
		// Etat 2 ou 1 : chargement des composants
		int vEtat = hGetEtat();
		if (vEtat == 3) {
		} else { // car vEtat==2 ou vEtat==1
			if (vEtat == 2) {
				xLoadCo();
			} else {
				xLoadCo();
				if (wIsCompilCoPersistant())
					xLoadCo();
			}
		}
	}

	/**
	 * Each service failure is logged on its own so the remaining services are still removed.
	 * Removing the formation folder in the composant space also deletes co.obj and
	 * declaration.obj. Cached URIs are cleared so they are recomputed from the next declaration.
	 * fServices is kept.
	 */
	public final void wRemovePrescr() throws Exception {
		try {
			if (fServices != null) {
				for (Iterator i = fServices.values().iterator(); i.hasNext();) {
					try {
						((IWService) i.next()).wRemoveService();
					} catch (Exception ex) {
						HLogMgr.hPublishException(ex, "Echec à la suprression d'un service dans la prescription " + this);
					}
				}
			}
			fUnivers.hGetEspaceComposants().findNodeByUri(xGetUriFormation()).removeSrc();
			fUnivers.hGetEspacePublications().findNodeByUri(xGetUriFormation()).removeSrc();
			fDeclaration = null;
			fUriFormation = null;
			fUriFC = null;
			fUriCO = null;
			fUriRE = null;
			fComposantTypeList = null;
			fComposantMap.clear();
			fEtat = -1;
			fDateLastCompil = null;
		} catch (Exception ex) {
			throw (Exception) HLogMgr.hAddMessage(ex, "La suppression de la prescription '" + fID + "' a échoué.");
		}
	}

	/**
	 * After removal declaration.obj is gone, so wInit reparses declaration.xml.
	 */
	public final void wResetPrescr() throws Exception {
		try {
			wRemovePrescr();
			wInit();
		} catch (Exception ex) {
			throw (Exception) HLogMgr.hAddMessage(ex, "Le reset de la prescription '" + fID + "' a échoué.");
		}
	}

	public final void wSetContenuMgrInfo(Object pInfo) {
	}

	public final void wSetDescriptionIntitule(String pDescription) {
		// Setters require a declaration, so they can only be used after wInit.
		fDeclaration.fIntitule = pDescription;
	}

	public final void wSetCodeCompRoot(String pRoot) {
		fDeclaration.fIdCompRacine = pRoot;
	}

	public final void wSetCodeCompTypeRoot(String pCompTypeRoot) {
		fDeclaration.fCodeCompTypeRoot = pCompTypeRoot;
	}

	public final void wSetUriCo(String pUriCo) {
		fDeclaration.fDossierCo = pUriCo;
	}

	public final void wSetUriFc(String pUriFc) {
		fDeclaration.fDossierFc = pUriFc;
	}

	public final void wSetUriReFo(String pUriRe) {
		fDeclaration.fDossierReFo = pUriRe;
	}

	/**
	 * Keeps the declaration and services; the next hGetEtat recomputes the state.
	 */
	public synchronized final void wUnloadPrescr() throws Exception {
		fComposantTypeList = null;
		fComposantMap.clear();
		fEtat = -1;
		fDateLastCompil = null;
	}

	protected void xCopyReFo() throws Exception {
		if (wIsCopyReInPublication()) {
			// The re folder is copied into publication only when there is no "generateur" service.
			if (fFolderSourceReFo.getContentStatus() == 2)
				SrcFeatureCopyMove.copy(fFolderSourceReFo, fUnivers.hGetEspacePublications().findNodeByUri(wGetUriPublicationRE()));
		}
	}

	private final HashMap xGetComposantMap() {
		return fComposantMap;
	}

	/**
	 * Donne le composant qui correspond à la référence donnée en paramètre si il existe.
	 * 
	 * @param pRef
	 *            le lien qui identifie le composant N.B : Si le premier charactere dans la chaine n'est pas un / ou un @,
	 *            l'utilisation de cette méthode va provoquer une recherche dans la table des composants de nom gros/petit. Donc si
	 *            le composant n'a pas déjà été résolu (s'il ne se trouve pas déjà dans la table des composants), une compilation /
	 *            lecture du fichier de sérialisation va être effectuée. Cela est surtout valable lorsque vous utilisez un lien vers
	 *            un composant pérenne (un composant auquel on peut accéder via un identifiant qui ne change pas).
	 * 
	 * @exception En cas d'erreur de compilation
	 * 
	 * @return le composant correspondant
	 */
	protected final IWComposant xGetComposantParRef(String pRef) throws Exception {

		// Resolves a path of component codes: one optional leading '/' and then one optional '@'
		// are skipped, the first segment is looked up in the component table, and each later
		// segment is taken as an associated component of the previous one. Example: "/@A/B/C"
		// skips to index 2, looks up "A", then follows "B" and finally "C". "A" alone is looked up
		// as is. A null or empty reference gives null, and so does any segment that resolves to
		// nothing.
		IWComposant vComponant = null;

		if (pRef != null && pRef.length() > 0) {
			String vStrTempl;
			int vBegin = 0;
			int vNext;

			{

				vStrTempl = pRef;

				// Gestion des références relatives à la racine :
				if (pRef.charAt(vBegin) == '/')
					vBegin++;
				if (pRef.length() > vBegin && pRef.charAt(vBegin) == '@')
					vBegin++;

				// Résolution de la référence : le premier segment désigne le composant principal,
				// les segments suivants ses composants associés
				vNext = pRef.indexOf('/', vBegin);
				// vNext > 0 means a further segment follows, so only the text before it names the
				// main component.
				if (vNext > 0) {
					vStrTempl = pRef.substring(vBegin, vNext);
				} else if (vBegin > 0) {
					vStrTempl = pRef.substring(vBegin);
				}
				vComponant = xGetComposantPrinc(vStrTempl);
				if (vComponant != null && vNext > 0) {
					vBegin = vNext + 1;
					vNext = pRef.indexOf('/', vBegin);
					int vLen = pRef.length() - 1;
					// Intermediate segments stop at the last '/'; the segment after it is resolved
					// by the following test.
					while (vNext > 0 && vNext < vLen && vComponant != null) {
						vComponant = vComponant.hGetCompAssoc(pRef.substring(vBegin, vNext));
						vBegin = vNext + 1;
						vNext = pRef.indexOf('/', vBegin);
					}
					if (vBegin > 0 && vNext < vLen && vComponant != null) {
						vComponant = vComponant.hGetCompAssoc(pRef.substring(vBegin));
					}
				}

			}

		}
		return vComponant;
	}

	/**
	 * Donne le composant dans la table des composants. Donner le gros petit du composant.
	 * 
	 * @param pNomGrosPetit
	 *            l'identifiant du composant recherché. Si la table des composants est vide, une compilation / lecture du fichier
	 *            de sérialisation va être effectuée.
	 * @exception En cas d'erreur de compilation
	 * 
	 * @return le composant correspondant
	 */
	protected final IWComposant xGetComposantPrinc(String pNomGrosPetit) throws Exception {
		IWComposant vComposant = null;
		vComposant = (IWComposant) xGetComposantMap().get(pNomGrosPetit);
		// Loading is triggered only when the table is completely empty, so an unknown code in a
		// populated table gives null without reloading.
		if (vComposant == null && xGetComposantMap().size() == 0) {
			xLoadCo(); // on compile à la demande
			vComposant = (IWComposant) xGetComposantMap().get(pNomGrosPetit);
		}
		return vComposant;
	}

	/**
	 * Table des composant types utilisés par la prescription. Contient l'ensemble des composants types déclarés dans les
	 * feuilles de comportements associées à la prescription.
	 */
	protected final synchronized Map xGetComposantTypeMap() throws Exception {
		if (fComposantTypeList == null)
			xLoadFc();
		return fComposantTypeList;
	}

	private final XDeclarationPrescr xGetDeclaration() {
		return fDeclaration;
	}

	/**
	 * Donne l'Uri du dossier de formation
	 * 
	 * @return l'Uri en question !
	 */
	final String xGetUriFormation() {
		if (fUriFormation == null) {
			// The list URI is concatenated directly, so it needs its own trailing slash:
			// "/formations/" and ID "f1" give "/formations/f1/". fContenuMgr is set in wInit, so
			// this must not run before wInit.
			fUriFormation = fContenuMgr.fUriListePrescriptions.concat(fID).concat("/");
		}
		return fUriFormation;
	}

	/**
	 * Always clears the table first. It then reads co.obj unless a "generateur" service exists. If
	 * reading fails or yields an empty map, it compiles the sources instead. A read error is only
	 * logged, so compilation still runs as a fallback.
	 */
	private final synchronized void xLoadCo() throws Exception {
		ObjectInputStream vOis = null;

		// Le nom de la source prise en compte dans les catchs
		String vUriOfExceptionSourceName = null;
		InputStream vIs = null; // Le input qui contient la source courante
		fComposantMap.clear();
		if (wIsCompilCoPersistant()) {
			try {
				if (sChrono != null)
					sChrono.hBegin("LoadCo");
				vUriOfExceptionSourceName = xGetUriFormation().concat("co.obj");
				vIs = fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionSourceName).newInputStream(false);
				if (vIs != null) {
					vOis = new ObjectInputStream(vIs);
					try {
						// This replaces the map object itself, so iterators from
						// hGetListOfComposants taken earlier still see the old map.
						fComposantMap = (HashMap) vOis.readObject();
						fDateLastCompil = (Date) vOis.readObject();
						vOis.close();
						vOis = null;
					} finally {
						if (vOis != null)
							vOis.close();
					}
				}
				if (sChrono != null)
					sChrono.hEnd("LoadCo");
			} catch (Exception ex) {
				if (sChrono != null)
					sChrono.hAvort("LoadCo");
				fComposantMap.clear();
				if (vIs != null)
					vIs.close();
				HLogMgr.hPublishException(ex, "La désérialisation des composants à partir de l'url '" + vUriOfExceptionSourceName
						+ "' a échouée.");
			}
		}
		// An empty map read from co.obj counts the same as a missing file and leads to a
		// recompilation.
		if (fComposantMap.size() == 0) {
			try {
				// Compilation des sources
				if (sChrono != null)
					sChrono.hBegin("CompilCo");
				IHComposantType vCompType;
				Iterator i;

				InputSource vInputSource = new InputSource();
				DOMParser vParser = new DOMParser();
				// On ne veut pas de la validation
				vParser.setFeature("http://xml.org/sax/features/validation", false);
				vParser.setFeature("http://xml.org/sax/features/namespaces", true);
				try {
					// Not every parser supports this feature; when refused, parsing goes on with
					// the default.
					vParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXNotSupportedException ex) {
				}
				vParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Pas d'expansion différée des noeuds du DOM
				vParser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
				vParser.setFeature("http://apache.org/xml/features/validation/schema", false);

				List vDocSourceList = new ArrayList();
				// Only .xml children of the co folder are compiled, and every document is offered
				// to every component type. Calling xGetComposantTypeMap here loads the behaviour
				// sheets first if needed.
				xListXmlChilds(fUnivers.hGetEspaceSources().findNodeByUri(wGetUriSourceCO()), vDocSourceList);
				ISrcNode vDocSource;
				Document vDocument;
				for (int vI = 0; vI < vDocSourceList.size(); vI++) {
					vDocSource = (ISrcNode) vDocSourceList.get(vI);
					vIs = vDocSource.newInputStream(false);
					if (vIs != null) {
						try {
							vParser.setEntityResolver(SrcFeaturePaths.newSrcNodeResolver(vDocSource, this));
							vInputSource.setByteStream(vIs);
							vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vDocSource));
							vParser.parse(vInputSource);
							vDocument = vParser.getDocument();
							for (i = xGetComposantTypeMap().values().iterator(); i.hasNext();) {
								vCompType = (IHComposantType) i.next();
								vCompType.hCreateComposantPrinc(vDocument, vDocSource, this);
							}
						} catch (Exception ex) {
							fComposantMap.clear();
							if (sChrono != null)
								sChrono.hAvort("CompilCo");
							if (vIs != null)
								vIs.close();
							throw (Exception) HLogMgr.hAddMessage(ex, "Le parsing du fichier " + vDocSource + " de l'espace source a échoué.");
						}
					}
				}
				if (sChrono != null)
					sChrono.hEnd("CompilCo");
				// State and date are set before xSaveCo so that co.obj holds this compilation
				// date. If the folder has no .xml file, an empty map is saved and state is still
				// 3.
				fEtat = 3;
				fDateLastCompil = new Date();
				xSaveCo();
			} catch (Exception ex) {
				try {
					// A failure wipes the prescription's composant and publication folders and
					// rereads the declaration before the original error is rethrown. An error
					// during that reset is only logged.
					wResetPrescr();
				} catch (Exception ex2) {
					HLogMgr.hPublishException(ex2);
				}
				throw (Exception) HLogMgr.hAddMessage(ex, "Le chargement des composants de la prescription '" + fID + "' a échoué.");
			}
		} else
			fEtat = 3;
	}

	/**
	 * The type set is first taken from the contenu manager's cache, keyed by the fc folder source,
	 * so prescriptions with the same fc folder share one map. Compilation happens only when that
	 * cache has nothing.
	 */
	private final synchronized void xLoadFc() throws Exception {
		InputStream vIs = null;
		InputSource vInputSource = null;
		fComposantTypeList = null;

		ISrcNode vFolderSourceFc = fUnivers.hGetEspaceSources().findNodeByUri(wGetUriSourceFC());
		WContenuMgrFs vContenuMgr = (WContenuMgrFs) fUnivers.hGetContenuMgr();
		fComposantTypeList = vContenuMgr.xGetSharedJeuCompType(vFolderSourceFc);
		if (fComposantTypeList == null && wIsCompilFcPersistant()) {
			String vUriOfExceptionSourceName = null;
			try {
				if (sChrono != null)
					sChrono.hBegin("LoadFc");
				vUriOfExceptionSourceName = xGetUriFormation().concat("fc.obj");
				vIs = fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionSourceName).newInputStream(false);
				if (vIs != null) {
					ObjectInputStream vOis = new ObjectInputStream(vIs);
					try {
						fFolderSourceReFo = fUnivers.hGetEspaceSources().findNodeByUri((String) vOis.readObject());
						fComposantTypeList = (HashMap) vOis.readObject();
						vOis.close();
						vOis = null;
					} finally {
						if (vOis != null)
							vOis.close();
					}
				}
				if (sChrono != null)
					sChrono.hEnd("LoadFc");
				vContenuMgr.xPutSharedJeuCompType(vFolderSourceFc, fComposantTypeList);
			} catch (Exception ex) {
				if (sChrono != null)
					sChrono.hAvort("LoadFc");
				fComposantTypeList = null;
				if (vIs != null)
					vIs.close();
				HLogMgr.hPublishException(ex, "La lecture de la sérialisation de '" + vUriOfExceptionSourceName + "' a échouée.");
			}
		}
		if (fComposantTypeList == null) {
			if (sChrono != null)
				sChrono.hBegin("CompilFc");
			// Nettoyage
			fUnivers.hGetEspacePublications().findNodeByUri(wGetUriSourceFC()).removeSrc();
			fUnivers.hGetEspacePublications().findNodeByUri(wGetUriPublicationRE()).removeSrc();
			List vNodes = new ArrayList();
			xListXmlChilds(vFolderSourceFc, vNodes);
			XFcSaxHandler vXFcSaxHandler;
			XMLReader vXmlReader = xGetXmlReader();
			ISrcNode vDocSource = null;
			try {
				vXFcSaxHandler = new XFcSaxHandler();
				vXFcSaxHandler.hSetXmlReader(vXmlReader);
				// On compile le document xml
				vXFcSaxHandler.hSetPrescrFormation(this);
				for (int i = 0; i < vNodes.size(); i++) {
					vDocSource = (ISrcNode) vNodes.get(i);
					SrcFeaturePaths.SrcNodeResolver vResolver = SrcFeaturePaths.newSrcNodeResolver(vDocSource, this);
					vXFcSaxHandler.hSetDocSourceFc(vResolver);
					vInputSource = new InputSource(vDocSource.newInputStream(false));
					vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(vDocSource));
					vXmlReader.setEntityResolver(vResolver);
					vXmlReader.setContentHandler(vXFcSaxHandler);
					vXmlReader.parse(vInputSource); // le déclenchement du parsing
					vInputSource.getByteStream().close();
				}
			} catch (Exception ex) {
				fComposantTypeList = null;
				if (sChrono != null)
					sChrono.hAvort("CompilFc");
				if (vInputSource != null && vInputSource.getByteStream() != null)
					vInputSource.getByteStream().close();
				throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la lecture de la feuille de comportement '" + vDocSource + "'.");
			} finally {
				xFreeXmlReader(vXmlReader);
			} // On libère le parseur
			// If parsing registered no component type, the list is still null here and loading
			// fails.
			if (fComposantTypeList == null)
				throw HLogMgr
						.hNewException("Echec à la lecture des feuilles de comportement : aucune FC n'a été chargée. Vérifiez la définition des classes de composant dans l'univers.");
			xCopyReFo();
			// The compiled set is cached only after a successful compile and the re copy.
			vContenuMgr.xPutSharedJeuCompType(vFolderSourceFc, fComposantTypeList);
			if (sChrono != null)
				sChrono.hEnd("CompilFc");
			xSaveFc();
		}
	}

	/**
	 * A failure leaves fDeclaration null. The reader goes back to the pool whether parsing
	 * succeeds or fails.
	 */
	private final synchronized void xReadDeclarationFromDocSource() throws Exception {
		InputSource vInputSource = null;
		String vUriOfExceptionSourceName = null;
		XMLReader vXmlReader = xGetXmlReader();
		try {
			fDeclaration = new XDeclarationPrescr();

			vUriOfExceptionSourceName = fDocSourceDeclaration.getSrcUri();
			vInputSource = new InputSource(fDocSourceDeclaration.newInputStream(false));
			vInputSource.setSystemId(SrcFeaturePaths.getXmlSystemId(fDocSourceDeclaration));

			XDeclPrecrSaxHandler vXDeclSaxHandler = new XDeclPrecrSaxHandler();
			vXDeclSaxHandler.hSetPrescription(this, fDeclaration);
			vXDeclSaxHandler.hSetDocSource(fDocSourceDeclaration);
			vXmlReader.setEntityResolver(fDocSourceDeclaration);
			vXmlReader.setContentHandler(vXDeclSaxHandler);
			vXDeclSaxHandler.hSetXmlReader(vXmlReader);

			vXmlReader.parse(vInputSource); // le déclenchement du parsing
			vInputSource.getByteStream().close();
		} catch (Exception ex) {
			fDeclaration = null;
			if (vInputSource != null && vInputSource.getByteStream() != null)
				vInputSource.getByteStream().close();
			throw (Exception) HLogMgr.hAddMessage(ex, "Le chargement du fichier de déclaration '" + vUriOfExceptionSourceName
					+ "' de la prescription '" + hGetID() + "' à partir de l'espace source a échoué.");
		} finally {
			xFreeXmlReader(vXmlReader);
		} // On libère le parseur
	}

	/**
	 * Writes the map and then the date, the order xLoadCo reads them back in.
	 */
	private final void xSaveCo() throws Exception {
		if (wIsCompilCoPersistant()) {
			String vUriOfExceptionSourceName = xGetUriFormation().concat("co.obj");
			ObjectOutputStream vOos = new ObjectOutputStream(fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionSourceName)
					.newOutputStream(false));
			try {
				vOos.writeObject(fComposantMap);
				vOos.writeObject(fDateLastCompil);
			} catch (Exception ex) {
				throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la sérialisation des composants d'une prescription.");
			} finally {
				if (vOos != null)
					vOos.close();
			}
		}
	}

	/**
	 * Write order (declaration source, re folder, declaration, services) must match the reads in
	 * wInit. Services added after this call reach declaration.obj only at the next save.
	 */
	private final void xSaveDecl() throws Exception {
		if (wIsCompilDeclPersistant()) {
			String vUriOfExceptionSourceName = xGetUriFormation().concat("declaration.obj");
			ObjectOutputStream vOos = new ObjectOutputStream(fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionSourceName)
					.newOutputStream(false));
			try {
				vOos.writeObject(fDocSourceDeclaration.getSrcUri());
				vOos.writeObject(fFolderSourceReFo.getSrcUri());
				vOos.writeObject(fDeclaration);
				vOos.writeObject(fServices);
			} catch (Exception ex) {
				throw (Exception) HLogMgr.hAddMessage(ex, "Echec à la sérialisation de la déclaration d'une prescription.");
			} finally {
				if (vOos != null)
					vOos.close();
			}
		}
	}

	/**
	 * Write order must match the reads in xLoadFc.
	 */
	private final void xSaveFc() throws Exception {
		if (wIsCompilFcPersistant()) {
			if (sChrono != null)
				sChrono.hBegin("SerialFc");
			String vUriOfExceptionSourceName = xGetUriFormation().concat("fc.obj");
			ObjectOutputStream vOos = new ObjectOutputStream(fUnivers.hGetEspaceComposants().findNodeByUri(vUriOfExceptionSourceName)
					.newOutputStream(false));
			vOos.writeObject(fFolderSourceReFo.getSrcUri());
			vOos.writeObject(fComposantTypeList);
			vOos.close();
			if (sChrono != null)
				sChrono.hEnd("SerialFc");
		}
	}

	/**
	 * Ajoute à pList les fichiers du dossier pFolder acceptés par sFilterFiles (rien si pFolder n'est
	 * pas un dossier).
	 */
	private final void xListXmlChilds(ISrcNode pFolder, List pList) throws Exception {
		List<ISrcNode> vChilds = pFolder.listChildrenNodes(null);
		if (vChilds == null)
			return;
		for (ISrcNode vChild : vChilds) {
			if (vChild.getContentStatus() == 1 && sFilterFiles.hIsAccepted(vChild))
				pList.add(vChild);
		}
	}

}
