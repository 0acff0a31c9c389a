/*
 * Builds components from XML data nodes, using compiled XPath expressions for the root nodes, the
 * component code and the component id. hCreateComposantPrinc builds main components from a whole
 * document, and hCreateComposantAssoc builds associated components under a parent. Both create
 * instances through xCreateComposant and give each one a fresh VariableStack that holds it under
 * ZXPath.QNAME_VCOMP before any expression is evaluated. Child types form a singly linked list
 * through fFirst and fNext, with codes kept unique by wAddCompTypeChild. fRefDonnees gives each
 * distinct data object a stable integer index.
 */
package com.velvevo.m.co.composant;

import com.velvevo.m.co.classecomp.IWClasseComposant;
import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolver;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.NodeSet;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XNodeSet;
import com.velvevo.xsldom.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public abstract class HComposantType implements IHComposantType, ISrcAliasResolver {
	
	
	/**
	 * Marked transient, so Java serialization skips it; set by wInit.
	 */
	protected transient IWClasseComposant fClasseComposant = null;
	
	protected transient IWUnivers fUnivers = null;
	
	protected String fCode = null;
	
	/**
	 * These data fields start as IAgentData.NULL rather than null.
	 */
	protected IAgentData fDescriptif = IAgentData.NULL;
	
	protected IAgentData fIcone = IAgentData.NULL;
	
	protected IAgentData fActif = IAgentData.NULL;
	
	protected IAgentData fIntitule = IAgentData.NULL;
	
	/**
	 * When null, the data element passed in is itself the component root.
	 */
	protected XPath fXPathRoot = null;
	
	/**
	 * When null, an associated component takes this type's code, and a main component asks the
	 * content manager for one.
	 */
	protected XPath fXPathCodeComposant = null;
	
	protected XPath fXPathIdComposant = null;
	
	protected String fUrlPublication = null;
	
	protected String fUrn = null;
	
	protected Object fContenuMgrInfo = null;
	
	protected boolean fIsOnlyRootDefinitionLoaded = false;

	/** Données référencées par les composants (sérialisés) de ce type, par leur indice. */
	protected ArrayList fRefDonnees = null;
	
        
	/**
	 * Head of the child type list; each child's fNext leads to the next sibling.
	 */
	protected IHComposantType fFirst = null;
	protected IHComposantType fNext = null; 	
	
	protected HComposantType(){}
	

    public void hCreateComposantAssoc(IWComposant pParent, Element pDataNode, ISrcNode pSrcNode, XPathContext pContext)throws Exception{
        // Uses this type's own root and code expressions.
        hCreateComposantAssoc(pParent, pDataNode, pSrcNode, this.fXPathRoot, this.fXPathCodeComposant, pContext);
    }
    
	/**
	 * With no root expression, the data node gives one component. With a root but no code
	 * expression, one matching node gives one component, more than one throws because the codes
	 * would clash, and none initialises nothing. With both, each matching node gives a component.
	 * The branch depends on this type's fXPathCodeComposant, but the code is computed from the
	 * pXPathCodeComposant argument.
	 */
	public void hCreateComposantAssoc(IWComposant pParent, Element pDataNode, ISrcNode pSrcNode, XPath pXPathRoot, XPath pXPathCodeComposant, XPathContext pContext)throws Exception{
		WComposant lComposant = xCreateComposant(pSrcNode);
		VariableStack lVariableStack = pContext.getVarStack();
		// Installs a new stack rather than reusing the caller's, and the old one is not put back,
		// so the context keeps the last component's stack.
		pContext.setVarStack(lVariableStack = new VariableStack());
		lVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(lComposant));
		lVariableStack.markGlobalStackFrame();
		((PrefixResolverDefault)pContext.getNamespaceContext()).setContext(pDataNode);		
		if(pXPathRoot == null){ 
			String lIdComposant = null;
			if(this.fXPathIdComposant != null) {
                // A null result leaves the id null.
                XObject lXObject = this.fXPathIdComposant.execute(pContext, pDataNode);
                if (lXObject != null) {
                    lIdComposant = lXObject.str();
                }
            }
			String lCode = this.fCode;
			if(pXPathCodeComposant != null ){
                // The code result is not checked for null here, unlike the id.
                lCode = pXPathCodeComposant.execute(pContext, pDataNode).str();
            }
			lComposant.wInitAssoc(pParent, lCode, lIdComposant, pDataNode, pContext);
		}else{
			// The result is cast to XNodeSet, so the root expression must select nodes, and each
			// selected node is cast to Element.
			NodeSet lNodeSet = ((XNodeSet)pXPathRoot.execute(pContext, pDataNode)).mutableNodeset();
			if(this.fXPathCodeComposant == null){
				if(lNodeSet.getLength() == 1){
					pDataNode = (Element)lNodeSet.item(0);
					((PrefixResolverDefault)pContext.getNamespaceContext()).setContext(pDataNode);
					String lIdComposant = null;
					if(this.fXPathIdComposant != null) {
                        XObject lXObject = this.fXPathIdComposant.execute(pContext, pDataNode);
                        if (lXObject != null) {
                            lIdComposant = lXObject.str();
                        }
                    }
					String lCode = this.fCode;
					if(pXPathCodeComposant != null ){
                        lCode = pXPathCodeComposant.execute(pContext, pDataNode).str();
                    }
					lComposant.wInitAssoc(pParent, lCode, lIdComposant, pDataNode, pContext);
				}else if(lNodeSet.getLength() > 1){
					throw LogMgr.newException("Plusieurs composants associ\u00e9s de type '"+this+"' doivent \u00eatre cr\u00e9\u00e9s dans le composant p\u00e8re '"+pParent+"'. Cependant, il n'existe pas d'attribut XPath dans la d\u00e9claration de ce composant associ\u00e9 permettant de construire un code unique.");
				}
			}else{				
				// An empty node set skips the loop, so the component created first is never
				// initialised.
				for(int i=0; i< lNodeSet.getLength(); i++){
					pDataNode = (Element)lNodeSet.item(i);
					((PrefixResolverDefault)pContext.getNamespaceContext()).setContext(pDataNode);
					String lIdComposant = null;
					if(this.fXPathIdComposant != null) {
                        XObject lXObject = this.fXPathIdComposant.execute(pContext, pDataNode);
                        if (lXObject != null) {
                            lIdComposant = lXObject.str();
                        }
                    }
					String lCode = this.fCode;
					if(pXPathCodeComposant != null ){
                        lCode = pXPathCodeComposant.execute(pContext, pDataNode).str();
                    }
					lComposant.wInitAssoc(pParent, lCode, lIdComposant, pDataNode, pContext);
					// A new component is created for every node except the last, because the first
					// one exists before the loop. For example, 3 nodes give 3 components. Each one
					// gets its own variable stack, as the first one did.
					if(i < lNodeSet.getLength()-1) {
						lComposant = this.xCreateComposant(pSrcNode);
						pContext.setVarStack(lVariableStack = new VariableStack());
						lVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(lComposant));
						lVariableStack.markGlobalStackFrame();
					}
				}
			}
		}
	}
	
	public void hCreateComposantPrinc(Document pDataDoc, ISrcNode pSrcNode, Object pContenuMgrInfo)throws Exception{
		// One XPathContext is shared by every main component from this document; its namespace
		// resolver moves to each node before that node's component is built.
		XPathContext lContext = new XPathContext();
		lContext.setNamespaceContext(new PrefixResolverDefault(pDataDoc.getDocumentElement()));
		
		if(this.fXPathRoot != null){
			// One main component per node the root selects, in iterator order; none when nothing
			// matches.
			NodeIterator lNodeSet = ((XNodeSet)this.fXPathRoot.execute(lContext, pDataDoc)).nodeset();
			Node lDataNode = lNodeSet.nextNode();
			while(lDataNode != null){
				((PrefixResolverDefault)lContext.getNamespaceContext()).setContext(lDataNode);
				this.xCreateComposantPrinc((Element) lDataNode, pSrcNode, pContenuMgrInfo, lContext);
				lDataNode = lNodeSet.nextNode();
			}
		}else this.xCreateComposantPrinc(pDataDoc.getDocumentElement(), pSrcNode, pContenuMgrInfo, lContext);
	}
	
	/**
	 * Pulls only the first node and then detaches the iterator; true when the root selects at
	 * least one node, and always true without a root expression.
	 */
	public boolean hIsComposantPrincCreatable(Document pDataDoc, ISrcNode pSrcNode, Object pContenuMgrInfo)throws Exception{
		if(this.fXPathRoot != null){
			XPathContext lContext = new XPathContext();
			lContext.setNamespaceContext(new PrefixResolverDefault(pDataDoc.getDocumentElement()));
			NodeIterator lNodeSet = ((XNodeSet)this.fXPathRoot.execute(lContext, pDataDoc)).nodeset();
			Node lNode = lNodeSet.nextNode();
			lNodeSet.detach();
			return lNode != null;
		}else return true;
	}
	
	public final IAgentData hGetActif(){return this.fActif;}
	
	public final IWClasseComposant hGetClasseComposant(){return this.fClasseComposant;}
	
	public final String hGetCode(){return this.fCode;}
	
	/**
	 * Linear walk from fFirst comparing codes with equals; null when no child has the code.
	 */
	public final IHComposantType hGetCompTypeChild(String pCodeComp){
		IHComposantType lComp = this.fFirst;
		while(lComp != null){
			if(lComp.hGetCode().equals(pCodeComp)) return lComp;
			lComp = lComp.wGetNextCompType();
		}
		return null;
	}
	
	public final IAgentData hGetDescriptif(){return this.fDescriptif;}
	
	public final IAgentData hGetIcone(){return this.fIcone;}

	public final IAgentData hGetIntitule(){return this.fIntitule;}

	public final IWUnivers hGetUnivers(){return this.fUnivers;}
	
	public final String hGetUrn(){return this.fUrn;}
	
	public final String hGetXPathRoot(){return (this.fXPathRoot != null)? this.fXPathRoot.getPatternString() : null;}
	
	public String resolveAlias(String pUrl)throws Exception {
		// Needs wInit to have set the universe; the content manager resolves the URL with this
		// type as context.
		return this.hGetUnivers().hGetContenuMgr().hResolveUrl(pUrl, this);
	}
	
	public String toString(){
		return "<composanttype url=\""+wGetUrlPublication()+"\" racinexpath=\""+((this.fXPathRoot != null)? this.fXPathRoot.getPatternString() : "")+"\" classe=\""+this.getClass().getName()+"\">"+this.hGetUnivers()+"</composanttype>";
	}
	
	/**
	 * Types match when neither has a root expression or both have one with the same pattern text;
	 * a null or non-HComposantType argument gives false.
	 */
	public boolean wEqualsDefRoots(IHComposantType pComposantType){
		if(pComposantType == null || !(pComposantType instanceof HComposantType))return false;
		XPath lXPathRoot = ((HComposantType)pComposantType).fXPathRoot;
		if(this.fXPathRoot == null && lXPathRoot == null) return true;
		else if(this.fXPathRoot == null || lXPathRoot == null)return false;
		else return this.fXPathRoot.getPatternString().equals(lXPathRoot.getPatternString());
	}
		
	/**
	 * A child with the same code is replaced in place, keeping its position and its successor;
	 * otherwise the new child goes to the head. For list B→A, adding a new A gives B→A', and then
	 * adding C gives C→B→A'.
	 */
	public final void wAddCompTypeChild(IHComposantType pComp){
		String lCodeComp = pComp.hGetCode();
		IHComposantType lComp = this.fFirst;
		IHComposantType lCompPrec = null;
		while(lComp != null){
			if(lComp.hGetCode().equals(lCodeComp)){
				if(lCompPrec == null)this.fFirst = pComp;
				else  lCompPrec.wSetNextCompType(pComp);
				pComp.wSetNextCompType(lComp.wGetNextCompType());
				break;
			}else{
				lCompPrec = lComp;
				lComp = lComp.wGetNextCompType();
			}
		}
		// lComp is null only when the walk ended without a match.
		if(lComp == null){
			pComp.wSetNextCompType(this.fFirst);
			this.fFirst = pComp;
		}	
	}

	/**
	 * Recupere la donnee dont la reference est la cle.
	 */
	public final IAgentData wGetDonneeParRef(int pRef) throws Exception{
		// Valid only for an index already returned by wGetRefDonnee on this same type, since the
		// list is created there.
		return (IAgentData)fRefDonnees.get(pRef);
	}

	/**
	 * Methode reentrante
	 *
	 */
	public final synchronized int wGetRefDonnee(IAgentData pDonnee) throws Exception{
		// indexOf compares with equals, so equal data share one index: the first new object gets
		// 0, the next 1. The method is synchronized so two callers cannot both add the same
		// object.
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

	public final Object wGetContenuMgrInfo(){
		return this.fContenuMgrInfo;
	}
	
	public final String wGetUrlPublication(){
		return this.fUrlPublication;
	}
	
	/**
	 * Sets the universe, class and code that xCreateComposant, resolveAlias and the getters rely
	 * on, so it must run before any component is created.
	 */
	public final void wInit(IWUnivers pUnivers, IWClasseComposant pClasseComp, String pCode)throws Exception{
		this.fUnivers = pUnivers;
		this.fClasseComposant = pClasseComp;
		this.fCode = pCode;
	}
	
	public final void wSetContenuMgrInfo(Object pInfo){
		this.fContenuMgrInfo = pInfo;
	}
		
	public final void wSetUrlPublication(String pUrlPublication){
		this.fUrlPublication = pUrlPublication;
	}
	
	public final void wSetUrn(String pUrn){
		this.fUrn = pUrn;
	}
		
	public final void wSetXPathCodeComposant(String pXPath, PrefixResolver pNsDef)throws Exception{
        // Null or empty text leaves any earlier expression in place; the same holds for the id and
        // root setters below.
        if ((pXPath != null) && (pXPath.length() > 0)) {
            this.fXPathCodeComposant = XPath.createXPath(pXPath, null, pNsDef, XPath.SELECT);
        }
	}
	
	public final void wSetXPathIdComposant(String pXPath, PrefixResolver pNsDef)throws Exception{
        if ((pXPath != null) && (pXPath.length() > 0)) {
            this.fXPathIdComposant = XPath.createXPath(pXPath, null, pNsDef, XPath.SELECT);
        }
	}
	
	public final void wSetXPathRoot(String pXPath, PrefixResolver pNsDef)throws Exception{
        if ((pXPath != null) && (pXPath.length() > 0)) {
            this.fXPathRoot = XPath.createXPath(pXPath, null, pNsDef, XPath.SELECT);
        }
	}
	
	/**
	 * Uses the component class named on the class of component, or else the subclass default from
	 * xGetClassComposant. Any failure, including a result that is not a WComposant, is rethrown
	 * with this type's description. wInitContext runs outside the try, so its exceptions pass up
	 * without that message.
	 */
	private final WComposant xCreateComposant(ISrcNode pSrcNode)throws Exception{
        WComposant lComposant = null;
        try {
            Class lClasse = this.hGetClasseComposant().hGetComposantClasse();
            if (lClasse == null) {
                lClasse = this.xGetClassComposant();
            }
            lComposant = (WComposant) lClasse.newInstance();
        } catch (Exception ex) {
            throw (Exception) LogMgr.addMessage(ex, "Echec \u00e0 la cr\u00e9ation du composant associ\u00e9 \u00e0 partir du composant type : " + this);
        }
        lComposant.wInitContext(this, pSrcNode);
        return lComposant;
    }
		
	/**
	 * The code comes from the code expression when it yields a result, or else from the content
	 * manager using the source URI. A null or empty code throws, and the id is evaluated only
	 * after a code is found.
	 */
	private final void xCreateComposantPrinc(Element pDataElement, ISrcNode pSrcNode, Object pContenuMgrInfo, XPathContext pContext)throws Exception{
		String lCode = null;
		String lIdComposant = null;
		WComposant lComposant = xCreateComposant(pSrcNode);
		VariableStack lVariableStack = pContext.getVarStack();
		pContext.setVarStack(lVariableStack = new VariableStack());
		lVariableStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(lComposant));
		lVariableStack.markGlobalStackFrame();
		if(this.fXPathCodeComposant != null){
			XObject lXObject = this.fXPathCodeComposant.execute(pContext, pDataElement);
			if(lXObject != null) lCode = lXObject.str();
		}
		if(lCode == null){
            lCode = this.hGetUnivers().hGetContenuMgr().hGetIdSrcFromUri(pSrcNode.getSrcUri(), pContenuMgrInfo);
        }
        if (lCode != null && lCode.length() > 0) {
            if (this.fXPathIdComposant != null) {
                XObject lXObject = this.fXPathIdComposant.execute(pContext, pDataElement);
                if (lXObject != null) {
                    lIdComposant = lXObject.str();
                }
            }
            lComposant.wInitPrinc(lCode, lIdComposant, pDataElement, pContenuMgrInfo, pContext);
        } else {
            throw LogMgr.newException("L'ID est manquant pour cr\u00e9er un composant \u00e0 partir du composant type : " + this);
        }
	}
	
	/**
	 * Subclasses supply the default component class, used when the class of component names none.
	 */
	protected abstract Class xGetClassComposant();
	
	public final void xSetActif(IAgentData pActif){this.fActif = pActif;}
	
	public final void xSetDescriptif(IAgentData pDescriptif){this.fDescriptif = pDescriptif;}
	
	public final void xSetIcone(IAgentData pIcone){this.fIcone = pIcone;}
	
	public final void xSetIntitule(IAgentData pIntitule){this.fIntitule = pIntitule;}
	
	public boolean isOnlyRootDefinitionLoaded() {
		return fIsOnlyRootDefinitionLoaded;
	}
	
	public IHComposantType wGetNextCompType(){
		return fNext;
	}
	
	public void wSetNextCompType(IHComposantType pNextCompType){
		fNext = pNextCompType;
	}
	
	public IHComposantType wGetFirstChildCompType(){
		return fFirst;
	}
}
