package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IWADonnee;
import com.velvevo.m.co.univers.HUniversMgr;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.co.source.IHAliasResolver;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Dans une {@link IHSource source}, un arbre de {@link IWComposant composants} possede une racine et des branches. 
 * Un {@link IWComposant composant}, qu'il soit princiapl ou associe, est encapsule par un 
 * HCompposantType ie il possede une pair de doublure sur la meme branche.
 * Ainsi dans une source donnee, l'arbre des composants possede ses pairs dans un arbre de composants types.
 * 
 * 
 * <p>Un {@link HComposantType composant type} se declare dans une {@link IHPrescription prescription}. 
 * Comme un composant, un composant type possede son architecture en branches et racines.
 * 
 * <p>A la difference des composants, les composants types sont peu (pas) import.
 * 
 * 
 * 
 */
public abstract class HComposantType implements IHComposantType, Serializable, IHAliasResolver  {

	// class members

	private static final long serialVersionUID = 2165172515558953775L;

	// class associations

	protected HashMap fCompTypeChildMap = null;

	/**
	 * Classe d'implementation dont les instances sont associees a ce composant type.
	 */
	protected transient IWClasseComposant fClasseComposant = null;

	protected transient IWUnivers fUnivers = null;

	// data members
	
	protected String fCode = null;
	/**
	 * Nom standard et unique en anglais.
	 */
	protected String fUrn = null;
	
	protected IWADonnee fDescriptif = IWADonnee.NULL;

	protected IWADonnee fIcone = IWADonnee.NULL;

	protected IWADonnee fActif = IWADonnee.NULL;

	protected IWADonnee fIntitule = IWADonnee.NULL;

	protected ArrayList fRefDonnees = null;

	/**
	 * XPath servant au parcours arbre des composants.
	 * <br>TODO Renommer en fXPathDefinitionRoot.
	 */
	protected  XPath fXPathRoot = null;
	
	protected XPath fXPathCodeComposant = null ;
	
	protected XPath fXPathIdComposant = null ;

	protected String fUrlPublication = null;

	protected Object fContenuMgrInfo = null;
	
	/**
	 * Indique si la definition (XPathRoot) n'est composee que du document entier (racine).
	 */
	protected boolean fIsOnlyRootDefinitionLoaded = false ;

	// Constructeurs

	protected HComposantType() {
	}

	public void hCreateComposantAssoc(IWComposant pCompPere, Element pSrcDefinition, IHSource pSrc) throws Exception {
		hCreateComposantAssoc(pCompPere,pSrcDefinition  ,pSrc,fXPathRoot, fXPathCodeComposant);
	}

	/**
	 * Cette methode cree autant de composant associe que l'arbre de donnees sources le prescrit.
	 * <p>Les arbre de composants principaux et associes a la fois en donnees sources et en composants sont
	 * paralleles.
	 * <br>Cependant, on peut declarer des composants associes en nombre variables. 
	 * On substitue cet arbre source : par un arbre normalement obtenu par une definition XPath
	 * puis par un idenfiant de composant associe.  
	 * <br>Par exemple : 
	 * <ul>
	 * <li>regionres = rootDef pour localiser toutes les regions ressources
	 * <li>region = code pour personnaliser le code d'une region, typiquement avec un attribut type.
	 * <br>->ce qui donne tous les composants regionres/@type.
	 * </ul> 
	 * 
	 * @throws Exception
	 */
	public void hCreateComposantAssoc(IWComposant pCompPere, Element pSrcDefinition, IHSource pSrc, XPath pXpathRoot, XPath pXPathCodeComposant) throws Exception {
		WComposant vComposant = xCreateComposant(pSrc);

		XPathContext vXPathContext = pCompPere.wGetXPathContext();
		VariableStack vVariableStack = vXPathContext.getVarStack();
		vXPathContext.setVarStack(vVariableStack = new VariableStack());
		vVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(vComposant));
		vVariableStack.markGlobalStackFrame();
		((PrefixResolverDefault)vXPathContext.getNamespaceContext()).setContext(pSrcDefinition);

		vComposant.fXPathContext = vXPathContext;
		
		if (pXpathRoot == null) {  
					// il y a necessairement un composant associe 
			String vId = null ;
			if (fXPathIdComposant != null) {
				XObject vIdComposant = fXPathIdComposant.execute(vXPathContext, pSrcDefinition); 
				if (vIdComposant != null) {
					vId = vIdComposant.str() ;
				}
			}
			String vCode = fCode ;
			if (pXPathCodeComposant != null) {
				vCode = pXPathCodeComposant.execute(vXPathContext, pSrcDefinition).str() ;
			}
			vComposant.wInitAssoc(pCompPere, vCode, vId, pSrcDefinition);
		} else { // il y a potentiellement un composant associe 
			XNodeSet vXNodeSet = (XNodeSet) pXpathRoot.execute(vXPathContext, pSrcDefinition);
			NodeSet vNodeSet = vXNodeSet.mutableNodeset();

			if(fXPathCodeComposant == null) {  
				// le code ne pouvant etre determine : il n'y a que un composant associe 
				if(vNodeSet.getLength() == 1) {  // un seul composant associe necessairement en correspondance
					
					// TODO determiner pk necessaire de refaire tout cela alors que déjà vu !
					Element vEltSrcDefinitionAssoc = (Element) vNodeSet.item(0);

					PrefixResolverDefault vProxy = (PrefixResolverDefault)vXPathContext.getNamespaceContext();
					vProxy.setContext(vEltSrcDefinitionAssoc);
					String vId = null ;
					if (fXPathIdComposant != null) {
						XObject vIdComposant = fXPathIdComposant.execute(vXPathContext, vEltSrcDefinitionAssoc); 
						if (vIdComposant != null) {
							vId = vIdComposant.str() ;
						}
					}
					String vCode = fCode ;
					if (pXPathCodeComposant != null) {
						vCode = pXPathCodeComposant.execute(vXPathContext, vEltSrcDefinitionAssoc).str() ;
					}
					vComposant.wInitAssoc(pCompPere,vCode, vId, vEltSrcDefinitionAssoc);
				} else if(vNodeSet.getLength() > 1) {
					// comportement indefini 
					throw HLogMgr.hNewException(
							"Plusieurs composants associés de type '" + this 
							+ "' doivent être créés dans le composant père '" + pCompPere
							+ "'. Cependant, il n'existe pas d'attribut XPath dans la déclaration de ce composant associé permettant de construire un code unique.") ;
					
				}
			} else {
				// il y a n composants associes 
				for (int i = 0; i < vNodeSet.getLength(); i++) {

					// TODO determiner pk necessaire de refaire tout cela alors que déjà vu !
					Element vEltSrcDefinitionAssoc = (Element) vNodeSet.item(i);

					PrefixResolverDefault vProxy = (PrefixResolverDefault)vXPathContext.getNamespaceContext();
					vProxy.setContext(vEltSrcDefinitionAssoc);
					String vId = null ;
					if (fXPathIdComposant != null) {
						XObject vIdComposant = fXPathIdComposant.execute(vXPathContext, vEltSrcDefinitionAssoc); 
						if (vIdComposant != null) {
							vId = vIdComposant.str() ;
						}
					}
					String vCode = fCode;
					if (pXPathCodeComposant != null) {
						vCode = pXPathCodeComposant.execute(vXPathContext, vEltSrcDefinitionAssoc).str() ;
					}
					vComposant.wInitAssoc(pCompPere,vCode, vId, vEltSrcDefinitionAssoc);
					if (i < (vNodeSet.getLength()-1)) { 
						vComposant = xCreateComposant(pSrc);
						vXPathContext = new XPathContext();
						vXPathContext.setNamespaceContext(new PrefixResolverDefault(pSrcDefinition));
						vXPathContext.setVarStack(vVariableStack = new VariableStack());
						vVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(vComposant));
						vVariableStack.markGlobalStackFrame();
						vComposant.fXPathContext = vXPathContext;
					} 
				}
			}
		}
	}

	 /**
	 * Ici avec un acces a la source 
	 */
	public void hCreateComposantPrinc(Document pSrcDocument, IHSource pSrc, Object pOptions) throws Exception {

		XPathContext vXPathContext = new XPathContext();
		vXPathContext.setNamespaceContext(new PrefixResolverDefault(pSrcDocument.getDocumentElement()));
		// definitions XPath de racine du composant principal
		if(fXPathRoot != null) {  // n composants principaux
			XNodeSet vXNodeSet = (XNodeSet) fXPathRoot.execute(vXPathContext, pSrcDocument);
			NodeIterator vNodeIterator = vXNodeSet.nodeset();
			Node vNode = vNodeIterator.nextNode();
			while (vNode != null) {
				PrefixResolverDefault vProxy = (PrefixResolverDefault)vXPathContext.getNamespaceContext();
				vProxy.setContext(vNode);
				XPathContext vCompXPathContext = new XPathContext();
				vCompXPathContext.setNamespaceContext(new PrefixResolverDefault(vNode));
				xCreateComposantPrinc((Element) vNode, pSrc, pOptions,vCompXPathContext);
				vNode = vNodeIterator.nextNode();
			}
		} else {  // 1 composant principal associe a la racine du document
			xCreateComposantPrinc(pSrcDocument.getDocumentElement(), pSrc, pOptions,vXPathContext);
		}
	}

	/**
	 * Si le xpath du type est defini (donc pas racine), verifie si il existe un "fragment" a partir
	 * duquel on peut créer un composant principal
	 * <ul><li> l'id n'est pas contrôlé (d'autres instances seront créables à partir d'autres "fragments") 
	 * <li> le résultat n'est pas gardé et le traverseur arrêté à la 1° instance créable
	 * </ul>
	 */
	public boolean hIsComposantPrincCreatable(Document pSrcDocument, IHSource pSrc, Object pOptions) throws Exception {

		if(fXPathRoot != null) {  // recherche si un composant est creable
			XPathContext vXPathContext = new XPathContext();
			vXPathContext.setNamespaceContext(new PrefixResolverDefault(pSrcDocument.getDocumentElement()));
			XNodeSet vXNodeSet = (XNodeSet) fXPathRoot.execute(vXPathContext, pSrcDocument);
			NodeIterator vNodeIterator = vXNodeSet.nodeset();
			Node vNode = vNodeIterator.nextNode();
			vNodeIterator.detach();
			return (vNode != null);
		}
		
		// un composant principal est toujours creable car il correspond a la racine 
		return true;
	}


	// Accesseurs

	public final IWADonnee hGetActif() {
		return fActif;
	}

	public final IWClasseComposant hGetClasseComposant() {
		return fClasseComposant;
	}

	public final String hGetCode() {
		return fCode;
	}

	public final IHComposantType hGetCompTypeChild(String pUrn) {
		if (fCompTypeChildMap == null) {
			return null;
		}
		return (IHComposantType) fCompTypeChildMap.get(pUrn);
	}

	public final Iterator hGetCompTypeChilds() {
		return (fCompTypeChildMap != null ? fCompTypeChildMap.values().iterator() : Collections.EMPTY_LIST.iterator());
	}

	public final IWADonnee hGetDescriptif() {
		return fDescriptif;
	}

	public final IWADonnee hGetIcone() {
		return fIcone;
	}

	public final IWADonnee hGetIntitule() {
		return fIntitule;
	}

	public final IWUnivers hGetUnivers() {
		return fUnivers;
	}

	public final String hGetUrn() {
		return fUrn;
	}

	public final String hGetXPathRoot() {
		return (fXPathRoot != null) ? fXPathRoot.getPatternString(): null;
	}
	/**
	 * Gere l'alias -> url via l'HContenuMgr de l'univers.
	 * <p>Toutefois, le contexte de type sert a echapper les arcanes de la recheche dans le contenu mgr.
	 */
	public String hResolveAlias(String pAlias) throws Exception {
		return hGetUnivers().hGetContenuMgr().hResolveUrl(pAlias, this);
	}

	
	
	// Mutateurs

	/**
	 * L'univers d'un HCompType est serialise sous la forme de son code, et la classe
	 * de composant sous la forme de son urn ; ils sont retrouves a la deserialisation.
	 */
	private void readObject(java.io.ObjectInputStream pInputStream) throws IOException, ClassNotFoundException {

		String vUnivers = pInputStream.readUTF() ;
		String vClasseComposant = pInputStream.readUTF() ;
		
		try {
			fUnivers = HUniversMgr.hGetUnivers(vUnivers);
			fClasseComposant = fUnivers.hGetClasseComposantByUrn(vClasseComposant);

			pInputStream.defaultReadObject();
			if (fClasseComposant == null) {
				throw HLogMgr.hNewException("Le composant type "+ this +" référence une classe de composant : '" +vClasseComposant +"'" +
						"qui n'existe plus dans l'univers.");
			}
		} catch (Throwable pT) {
			throw (IOException) HLogMgr.hAddMessage(new IOException(
					"Echec à la recherche de la prescription lors de la désérialisation d'un composant type."), HLogMgr.hGetMessage(pT));
		}
	}

	public String toString() {
		return "<composanttype url=\"" + wGetUrlPublication() +
		"\" racinexpath=\"" + (fXPathRoot != null ? fXPathRoot.getPatternString(): "")+
		"\" classe=\"" + this.getClass().getName() + "\">" + hGetUnivers() + "</composanttype>";
	}

	/**
	 * Compare les racines de definition ie les xpath.
	 */
	public boolean wEqualsDefRoots(IHComposantType pCompType) {
		if(pCompType != null && pCompType instanceof HComposantType) {
			XPath pXP= ((HComposantType)pCompType).fXPathRoot;
			if(fXPathRoot == null && pXP  == null) {
				return true;
			}
			else if(fXPathRoot != null && pXP != null) {
				return fXPathRoot.getPatternString().equals(pXP.getPatternString());
			}
			else {
				return false;
			}			
		}
		return false;
	}

	
	// Reserve

	/**
	 * Ajoute un composant type enfant, indexe par son code.
	 */
	public final void wAddCompTypeChild(IHComposantType pChildCompType) {
		if (fCompTypeChildMap == null) {
			fCompTypeChildMap = new HashMap();
		}
		fCompTypeChildMap.put(pChildCompType.hGetCode(), pChildCompType);
	}

	public final Object wGetContenuMgrInfo() {
		return fContenuMgrInfo;
	}
	
	/**
	 * Recupere la donnee dont la reference est la cle.
	 */
	public final IWADonnee wGetDonneeParRef(int pRef) throws Exception{
		return (IWADonnee)fRefDonnees.get(pRef);
	}
	/**
	 * Methode reentrante
	 *
	 */
	public final synchronized int wGetRefDonnee(IWADonnee pDonnee) throws Exception{
		if (fRefDonnees == null) {
			fRefDonnees = new ArrayList();
		}
		int vIndice = fRefDonnees.indexOf(pDonnee);
		if (vIndice < 0) {
			fRefDonnees.add(pDonnee);
			return fRefDonnees.size()-1;
		} else {
			return vIndice;
		}
	}
	
	public final String wGetUrlPublication() {
		return fUrlPublication;
	}
	
	public final void wInit(IWUnivers pUnivers, IWClasseComposant pClasseComposant, String pCode) throws Exception {
		fUnivers = pUnivers;
		fClasseComposant = pClasseComposant;
		fCode = pCode;
	}

	public final String wNewPublicationRessource(String pExtension) throws Exception {
		String vUrlBaseRessource = wGetUrlPublication().concat("xx");
		// on ajoute la chaine au format indefini et on y ajoute l'extension
		return vUrlBaseRessource.concat(hGetUnivers().hGetEspacePublications().hNewRandomFile(vUrlBaseRessource , pExtension)).concat(pExtension);
	}

	private void writeObject(ObjectOutputStream pOutputStream) throws IOException {

		pOutputStream.writeUTF(hGetUnivers().hGetCode());
		
		pOutputStream.writeUTF(fClasseComposant.hGetUrn());
		pOutputStream.defaultWriteObject();
	}

	public final void wSetContenuMgrInfo(Object pContenuGestInfo) {
		fContenuMgrInfo = pContenuGestInfo;
	}
	
	public final void wSetUrlPublication(String pUrl) {
		fUrlPublication = pUrl;
	}
	
	
	
	public final void wSetUrn(String pUrn) {
		fUrn = pUrn;
	}

	public final void wSetXPathCodeComposant(String pPath, PrefixResolver pPrefixResolver) throws Exception {
		if (pPath != null && pPath.length() > 0) {
			fXPathCodeComposant = new XPath(pPath, null, pPrefixResolver, XPath.SELECT);
		}
	}

	
	public final void wSetXPathIdComposant(String pPath, PrefixResolver pPrefixResolver) throws Exception {
		if (pPath != null && pPath.length() > 0) {
			fXPathIdComposant = new XPath(pPath, null, pPrefixResolver, XPath.SELECT);
		}
	}


	public final void wSetXPathRoot(String pPath, PrefixResolver pPrefixResolver) throws Exception {
		if (pPath != null && pPath.length() > 0) {
			fXPathRoot = new XPath(pPath, null, pPrefixResolver, XPath.SELECT);
		}
	}

	/**
	 * Cree un composant implemantant cette definition a partir d'une denonnee source.
	 */
	private final WComposant xCreateComposant(IHSource pSrc) throws Exception {

		WComposant vComp = null ;
		try {
			Class vClass = hGetClasseComposant().hGetComposantClasse();
			if(vClass == null) { // on applique la classe d'implementation par defaut
				vClass = xGetClassComposant();
			}
			vComp = (WComposant) vClass.newInstance();
		} catch (Exception vE) {
			throw (Exception) HLogMgr.hAddMessage(vE,"Echec à la création du composant associé à partir du composant type : " + this);
		}
		vComp.wInitContext(this, pSrc);
		return vComp;
	}
	
	/**
	 * Cree un composant principal associe a la source.
	 */
	private final void xCreateComposantPrinc(Element pSrcDefinition, IHSource pSrc, Object pOptions,XPathContext pXPathContext) throws Exception {

		
		String vCode = null ;
		String vId = null;

		WComposant vComposant = xCreateComposant(pSrc);

		VariableStack vVariableStack = pXPathContext.getVarStack();
		pXPathContext.setVarStack(vVariableStack = new VariableStack());
		vVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(vComposant));
		vVariableStack.markGlobalStackFrame();
		vComposant.fXPathContext = pXPathContext;

		if (fXPathCodeComposant != null) {
			XObject vCodeComposant = fXPathCodeComposant.execute(pXPathContext, pSrcDefinition);
			if (vCodeComposant != null) {
				vCode = vCodeComposant.str();
			}
		}
		if (vCode == null) {
			// code native : le nom du fichier ?
			vCode = hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(pSrc.hGetUri(), pOptions);
		}
		if (vCode != null && vCode.length() > 0) {
			if (fXPathIdComposant != null) {
				XObject vIdComposant = fXPathIdComposant.execute(pXPathContext, pSrcDefinition);
				if (vIdComposant != null) {
					vId = vIdComposant.str();
				}
			}
			vComposant.wInitPrinc(vCode, vId, pSrcDefinition, pOptions);
		} else {
			throw HLogMgr.hNewException("L'ID est manquant pour créer un composant à partir du composant type : "
					+ this);
		}
	}
	
	
	// Outils prives
	
	/**
	 * Classe d'implementation a utiliser par defaut pour le composant associe.
	 */
	protected abstract Class xGetClassComposant();

	// Outils de modification des donnees du type par les implementation de cette classe.
	
	public final void xSetActif(IWADonnee pActif) {
		fActif = pActif;
	}

	public final void xSetDescriptif(IWADonnee pDescriptif) {
		fDescriptif = pDescriptif;
	}

	public final void xSetIcone(IWADonnee pIcone) {
		fIcone = pIcone;
	}

	public final void xSetIntitule(IWADonnee pIntitule) {
		fIntitule = pIntitule;
	}

	// Reserve
	
	public boolean isOnlyRootDefinitionLoaded() {
		return fIsOnlyRootDefinitionLoaded;
	}
}
