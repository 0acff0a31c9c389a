/*
 * Holds one instance as an in-memory DOM document. The root element "in" carries the instance id
 * and has two children: "etat", whose attributes store named state values, and "co", under which
 * principal agents are appended as child nodes. An agent is found by matching its node name
 * against a principal composant code, and it is created through the prescription's content manager
 * the first time it is asked for. Role codes and actors come from the instance definition. XPath
 * contexts are pooled, so each one taken with hPopXPathContext must go back through
 * hFreeXPathContext.
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

public class HInstanceInMem extends DocumentImpl implements IWInstFormation {

	protected String fID=null;
	protected IWPrescription fPrescr=null;
	/**
	 * The same index is read in fCodesRoles and in fActeurs, so the actors at fActeurs[i] belong
	 * to the role code at fCodesRoles[i].
	 */
	protected String[] fCodesRoles=null;
	protected IWUser[][] fActeurs=null;
	protected Element fParentAllAgents=null;
	protected IWAgent fAgentRoot=null;
	protected Element fEtatRoot=null;
	/**
	 * Pool of reusable XPath contexts used as a stack; every access to it is synchronized on the
	 * list itself.
	 */
	protected ArrayList fXPathContextStack = new ArrayList(2);

	
	/**
	 * Builds no DOM and sets no fields, so fEtatRoot and fParentAllAgents stay null here; hGetEtat
	 * and hSetEtat look the "etat" element up lazily to cover this case.
	 */
	protected HInstanceInMem() {
		super(false);
		setComplete(true);
	}

	/**
	 * The order matters: fID must be set before xCreateDom writes it as the "id" attribute, and
	 * fPrescr must be set before wDefinitionUpdated, which builds actors only when a prescription
	 * exists.
	 */
	public HInstanceInMem(IWPrescription pPrescr, IWInstanceDef pDef) throws Exception {
		super(false);
		fPrescr=pPrescr;
		fID=pDef.hGetID();
		xCreateDom();
		wDefinitionUpdated(pDef);
		setComplete(true);
	}

	/**
	 * Resets the context, its variable stack and its source tree manager, and clears the URI
	 * resolver, so the next caller of hPopXPathContext gets a context with no state left over.
	 */
	public void hFreeXPathContext(XPathContext pCtx) {
		pCtx.reset();
		pCtx.getVarStack().reset();
		pCtx.getSourceTreeManager().reset();
		pCtx.getSourceTreeManager().setURIResolver(null);
		synchronized(fXPathContextStack){
			fXPathContextStack.add(pCtx);
		}
	}

	public IWUser hGetActeurByRole(String pCodeRole)throws Exception {
		for(int i=0;i<fCodesRoles.length;i++){
			// A role that has an empty actor array is skipped, and the search goes on to later
			// entries.
			if(fCodesRoles[i].equals(pCodeRole) && fActeurs[i].length>0){
				return fActeurs[i][0];
			}
		}
		return null;
	}

	public IWUser[] hGetActeursByRole(String pCodeRole)throws Exception {
		for(int i=0;i<fCodesRoles.length;i++){
			if(fCodesRoles[i].equals(pCodeRole)){
				return fActeurs[i];
			}
		}
		return null;
	}

	public IWAgent hGetAgent(IWComposant pCompPrinc) throws Exception {
		// On recherche l'agent correspondant au composant principal
		IWAgent vAgent = hGetAgentPrinc(pCompPrinc.hGetComposantPrincipal().hGetCode());
		// Si on a un agent ET cet agent doit retourner les agents associés cad que le composant correspondant à cet agent ne doit pas être une prise de contrôle principale
		if (vAgent != null && !pCompPrinc.hIsComposantPrincipal()){
			// For a non-principal composant, xGetAgentAssoc walks from the principal agent down to
			// the matching associated agent.
			vAgent=xGetAgentAssoc(vAgent, pCompPrinc);
		}
		return vAgent;
	}

	public IWAgent hGetAgentParRef(String pRefDst)throws Exception {
		return hGetAgentRoot().hGetAgentParRef(pRefDst);
	}

	public IWAgent hGetAgentPrinc(String pCodeCompPrinc) throws Exception {
		// The code may be a braced XPath expression, so it is resolved before the lookup.
		pCodeCompPrinc=wResolveCodeAgent(null, pCodeCompPrinc);
		// On recherche l'agent
		IWAgent vAgent = xLookForAgentPrinc(pCodeCompPrinc);
		// S'il n'existe pas, on le crée.
		if (vAgent == null) vAgent = xCreateAgentPrinc(pCodeCompPrinc);
		return vAgent;
	}

	public IWAgent hGetAgentRoot() throws Exception {
		// Cached after the first lookup; it stays null when there is no prescription.
		if(fAgentRoot==null && fPrescr!=null){
			fAgentRoot=hGetAgentPrinc(fPrescr.hGetIdNoeudDepart());
		}
		return fAgentRoot;
	}

	public String hGetEtat(String pAttr) {
		String vResult=null;
		if(fEtatRoot==null){
			fEtatRoot=HDomSearch.hFindFirstOrCreate(getDocumentElement(), "etat");
		}
		vResult=fEtatRoot.getAttribute(pAttr);
		// DOM getAttribute returns "" for a missing attribute, so a missing value and an empty one
		// both come back as null.
		if(vResult!=null && vResult.length()==0){
			vResult=null;
		}
		return vResult;
	}

	public String hGetID() {
		return fID;
	}

	public IWPrescription hGetPrescription() {
		return fPrescr;
	}

	public boolean hIsRole(IWUser pUser, String pCodeRole) {
		for(int i=0;i<fCodesRoles.length;i++){
			if(fCodesRoles[i].equals(pCodeRole)){
				for(int j=0;j<fActeurs[i].length;j++){
					// Compares references, not equals, so only the same user object matches.
					if(pUser==fActeurs[i][j]) return true;
				}
			}
		}
		return false;
	}

	public XPathContext hPopXPathContext() {
		XPathContext vCtx=null;
		synchronized(fXPathContextStack){
			if(fXPathContextStack.size()>0){
				vCtx=(XPathContext) fXPathContextStack.remove(fXPathContextStack.size()-1);
			}
		}
		// Takes the most recently freed context, or creates a new one when the pool is empty.
		return vCtx==null ?  new XPathContext() : vCtx;
	}

	public void hSetEtat(String pAttr, String pValue) {
		if(fEtatRoot==null){
			fEtatRoot=HDomSearch.hFindFirstOrCreate(getDocumentElement(), "etat");
		}
		fEtatRoot.setAttribute(pAttr, pValue);
	}

	public ContentHandler wGetSaxHandlerForLoadInstance() {
		return new HInstanceSaxHandlerBase(this);
	}

	public void wDefinitionUpdated(IWInstanceDef pDef) throws Exception {
		// Controle si id change 
		if (fID!=null && !fID.equals(pDef.hGetID())) {
			throw new Exception("Il est impossible de modifier l'id d'une prescription d'une instance déjà créée. Ancien ID : '" + fID + "' Nouvel ID : '" + pDef.hGetID() + "'.");
		}
		fCodesRoles = pDef.hGetRolesCodes();
		// Si on change de prescription, on doit rechercher les nouveaux acteurs (et uniquement lors d'une phase de lecture)
		if(fPrescr!=null){
			// Création des acteurs
			IWUserMgr vUserMgr = fPrescr.hGetUnivers().hGetUserMgr();
			String[][] vIds = pDef.hGetActeursId();
			fActeurs = new IWUser[vIds.length][];
			for (int i = 0; i < vIds.length; i++) {
				String[] vIdRole = vIds[i];
				// A null id list becomes an empty array, so role lookups see length 0 instead of
				// null.
				if (vIdRole == null)fActeurs[i] = new IWUser[0];
				else {
					fActeurs[i] = new IWUser[vIdRole.length];
					IWUser[] vActeurs = fActeurs[i];
					for (int j = 0; j < vIdRole.length; j++)vActeurs[j] = vUserMgr.hGetUser(vIdRole[j]);
				}
			}
		}
	}

	public void wDeleteInstance() throws Exception {
	}

	public void wProductionUpdated(IWAgent pAgent) {
	}

	public void wSaveIfNecessary() throws Exception {
	}

	public String wResolveCodeAgent(IWAgent pAgent, String pCodeAgent)throws Exception {
		// Only a code wrapped in braces is evaluated. For example "{@x}" runs the XPath "@x" and
		// returns its string value, and any other code is returned unchanged.
		if(pCodeAgent.startsWith("{") && pCodeAgent.endsWith("}")){
			XPathContext vCtx = hPopXPathContext();
			try{
				XPath vEltExpr=new XPath(pCodeAgent.substring(1, pCodeAgent.length()-1),null,PrefixResolverDefault.DEFAULT, XPath.SELECT);
				// The expression is evaluated against the agent's element, or against the document
				// element when no agent is given.
				pCodeAgent=vEltExpr.execute(vCtx, (pAgent!=null ? (Element) pAgent : getDocumentElement())).str();
			}catch(Exception ex){
				ex=(Exception) HLogMgr.hAddMessage(ex, "Echec à l'éxecution du code agent dynamique : "+pCodeAgent);
				throw ex;
			}finally{
				// Runs in finally, so the pooled context goes back even when evaluation fails.
				hFreeXPathContext(vCtx);
			}
		}
		return pCodeAgent;
	}

	public String toString() {
		StringBuffer rBuff = new StringBuffer();
		rBuff.append("<instance id=\"").append(fID).append("\">").append(fPrescr).append("</instance>");
		return rBuff.toString();
	}

	/**
	 * Recurses up the composant parents until it reaches a principal one, then resolves by code on
	 * the way back down. For P > A > B, asking for B first gets A from P's agent, then gets B from
	 * A's agent.
	 */
	protected IWAgent xGetAgentAssoc(IWAgent pAgent, IWComposant pAgSuivant) throws Exception {
		IWAgent rAgent =null;
		IWComposant vAgPrec = pAgSuivant.hGetComposantPere();
		if (vAgPrec.hIsComposantPrincipal()) rAgent=pAgent.hGetAgentAssoc(pAgSuivant.hGetCode());
		else{
			IWAgent vAgentParent=xGetAgentAssoc(pAgent, vAgPrec);
			rAgent=vAgentParent.hGetAgentAssoc(pAgSuivant.hGetCode());			
		}
		return rAgent;
	}

	protected synchronized IWAgent xCreateAgentPrinc(String pCodeCompPrinc) throws Exception {
		// Checks again inside the synchronized method, so two callers that both missed in
		// hGetAgentPrinc do not append the same agent twice. The method returns null when no
		// principal composant has this code.
		IWAgent vAg = xLookForAgentPrinc(pCodeCompPrinc);
		if (vAg == null) {
			IWComposant vComp = fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fPrescr, pCodeCompPrinc);
			if (vComp != null) {
				vAg = vComp.hNewAgent(this);
				// The agent is initialized before it is attached under "co", so xLookForAgentPrinc
				// can only find agents that have been initialized.
				vAg.wInit();
				fParentAllAgents.appendChild((Node)vAg);
			}
		}
		return vAg;
	}

	protected void xCreateDom() {
		Element vEltInst = createElement("in");
		vEltInst.setAttribute("id", fID);
		fEtatRoot = createElement("etat");
		vEltInst.appendChild(fEtatRoot);
		fParentAllAgents = createElement("co");
		vEltInst.appendChild(fParentAllAgents);
		appendChild(vEltInst);
	}

	protected IWAgent xLookForAgentPrinc(String pCodeComp) {
		// Linear scan of the "co" children that returns the first node whose name equals the code.
		for (Node vNode = fParentAllAgents.getFirstChild(); vNode != null; vNode = vNode.getNextSibling()) {
			if (vNode.getNodeName().equals(pCodeComp))return (IWAgent)vNode;
		}
		return null;
	}
	
}
