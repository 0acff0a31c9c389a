/*
 * Holds one training instance as a DOM document whose root element "in" has an "etat" child that
 * keeps global state values as attributes, and a "co" child under which each principal agent node
 * is appended. The constructor builds that skeleton and then resolves role codes and actor ids
 * through the prescription's user manager into the parallel arrays fCodesRoles and fActeurs, which
 * the role lookups index together. Principal agents are created lazily: hGetAgentPrinc resolves a
 * possibly dynamic code, searches the children of "co" by node name, and only on a miss asks the
 * content manager to build and attach a new agent. XPath contexts are pooled in a list guarded by
 * its own lock.
 */
package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IWUser;
import com.velvevo.m.co.user.IWUserMgr;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.util.xml.HDomSearch;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * Défini une instance en mémoire. L'instance représente la formation.
 * Elle contient :
 * - La définition des acteurs
 * - La production (ie toutes les infos saisies par l'enseignant lors de ses interactions avec les dialogues)
 * - Une info complémentaire : l'état global de la formation. Est utilisé par le service pour savoir où en est la formation globalement. Par exemple :
 *   En cours, Terminée,...
 */
public class HInstanceInMem extends DocumentImpl implements IWInstFormation {

   protected String fID = null;
   protected IWPrescription fPrescr = null;
   protected String[] fCodesRoles = null;  // Ce tableau est indissociable de fActeurs. cf hGetActeursByRole
   /**
    * Row i lists the users holding the role code fCodesRoles[i]; a role with no actor ids gets an
    * empty row, not null.
    */
   protected IWUser[][] fActeurs = null;
   /**
    * The "co" element; HInstanceSaxHandlerBase replaces it with the element it builds while
    * loading, so agent lookups always go through this field.
    */
   protected Element fParentAllAgents = null;
   /**
    * Filled on the first hGetAgentRoot call and then reused.
    */
   protected IWAgent fAgentRoot = null;
   protected Element fEtatRoot = null;
   protected ArrayList fXPathContextStack = new ArrayList(2); // Liste les contextes xpath disponibles pour la résolution des expressions xpath

   /**
    * Leaves every field at its default and builds no root element.
    */
   protected HInstanceInMem(){super(false);}
   /**
    * Order matters: fID must be set before xCreateDom writes it as the root's id attribute, and
    * wDefinitionUpdated compares against that same id, so its check passes on this first call.
    */
   public HInstanceInMem(IWPrescription pPrescr, IWInstanceDef def) throws Exception{
      super(false);
      fPrescr = pPrescr;
      fID= def.hGetID();
      xCreateDom();
      wDefinitionUpdated(def);
   }

   /**
    * Clears the variables, source trees and URI resolver before pooling the context, so the next
    * hPopXPathContext caller starts from a blank state.
    */
   public void hFreeXPathContext(XPathContext pCtxt){
      pCtxt.reset();
      pCtxt.setVarStack(new VariableStack());
      pCtxt.getSourceTreeManager().reset();
      pCtxt.getSourceTreeManager().setURIResolver(null);
      synchronized(fXPathContextStack){
         fXPathContextStack.add(pCtxt);
      }
   }
   
   /**
    * Returns the first user of the first matching code whose row is non-empty; e.g. codes
    * {"a","b"} with rows {{}, {u1,u2}} give null for "a" and u1 for "b".
    */
   public IWUser hGetActeurByRole(String pRoleCode) throws Exception{
      for (int i=0;i<fCodesRoles.length;i++){
         if (fCodesRoles[i].equals(pRoleCode)){
            if (fActeurs[i].length > 0) return fActeurs[i][0];
         }
      }
      return null;
   }
   
   /**
    * Returns fActeurs's own row array, not a copy, or null when no code matches.
    */
   public IWUser[] hGetActeursByRole(String pRoleCode) throws Exception{
      for (int i=0;i<fCodesRoles.length;i++){
         if (fCodesRoles[i].equals(pRoleCode)){
            return fActeurs[i];
         }
      }
      return null;
   }
   
   /**
    * For a non-principal component, the principal's agent is the starting point for walking down
    * the associated-agent chain in xGetAgentAssoc.
    */
   public IWAgent hGetAgent(IWComposant pComposant) throws Exception{
      IWAgent lAgent = hGetAgentPrinc(pComposant.hGetComposantPrincipal().hGetCode());
      if (lAgent != null && !pComposant.hIsComposantPrincipal()) lAgent = xGetAgentAssoc(lAgent, pComposant);
      return lAgent;
   }

   public IWAgent hGetAgentParRef(String pRefAgent) throws Exception {
      return hGetAgentRoot().hGetAgentParRef(pRefAgent);
   }

   /**
    * Synchronized so that two threads asking for the same missing code cannot both create and
    * append an agent.
    */
   public synchronized IWAgent hGetAgentPrinc(String pRef) throws Exception{
      IWAgent lAgent;
      pRef = wResolveCodeAgent(null, pRef);
      lAgent = xLookForAgentPrinc(pRef);
      // Reached when no child of "co" has the resolved code as node name; if the content manager
      // has no matching component, null is returned and nothing is appended.
      if (lAgent == null) {
         // recherche à partir de la prescription
         IWComposant lComp = fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fPrescr, pRef);
         if (lComp != null){
            lAgent = lComp.hNewAgent(this);
            lAgent.wInit();
            // Once attached, later calls find this agent through xLookForAgentPrinc instead of
            // creating another one.
            fParentAllAgents.appendChild((Node)lAgent);
         }
      }
      return lAgent;
   }
   
   public IWAgent hGetAgentRoot() throws Exception{
      // The root agent is the principal agent of the prescription's start node id; without a
      // prescription it stays null.
      if (fAgentRoot == null && fPrescr != null) fAgentRoot = hGetAgentPrinc(fPrescr.hGetIdNoeudDepart());
      return fAgentRoot;
   }
   
   public String hGetEtat(String pCode){
      if (fEtatRoot == null) fEtatRoot = HDomSearch.hFindFirstOrCreate(getDocumentElement(), "etat");
      String lV = fEtatRoot.getAttribute(pCode);
      // DOM returns an empty string for an absent attribute, so both unset and empty values come
      // back as null.
      if (lV!=null && lV.length()==0) lV=null;
      return lV;
   }
   public String hGetID() {
      return fID;
   }
   public IWPrescription hGetPrescription() {
      return fPrescr;
   }
   
   public boolean hIsRole(IWUser pUser, String pRoleCode) {
      for (int i=0;i<fCodesRoles.length;i++){
         if (fCodesRoles[i].equals(pRoleCode)){
            for (int j=0;j<fActeurs[i].length;j++){
               // Users are compared by identity, not with equals.
               if (pUser == fActeurs[i][j]) return true;
            }
         }
      }
      return false;
   }

   public XPathContext hPopXPathContext() {
      XPathContext lRes = null;
      synchronized(fXPathContextStack){
         // Takes the most recently freed context from the end of the list; the lock covers only
         // the list access, and a new context is built outside it when the pool is empty.
         if (fXPathContextStack.size()>0) lRes = (XPathContext) fXPathContextStack.remove(fXPathContextStack.size()-1);
      }
      if (lRes == null) lRes = new XPathContext();
      return lRes;
   }
   
   public void hSetEtat(String pCode, String pEtat){
      if (fEtatRoot == null) fEtatRoot = HDomSearch.hFindFirstOrCreate(getDocumentElement(), "etat");
      fEtatRoot.setAttribute(pCode, pEtat);
   }

   public ContentHandler wGetSaxHandlerForLoadInstance() {
      return new HInstanceSaxHandlerBase(this);
   }

   public void wDefinitionUpdated(IWInstanceDef pDef) throws Exception {
      // Once fID is set, a definition carrying another id is rejected; with a null fID any id is
      // accepted but not stored.
      if (fID != null && !fID.equals(pDef.hGetID())) throw new Exception("Il est impossible de modifier l'id d'une prescription d'une instance déjà créée. Ancien ID : '"+fID+"' Nouvel ID : '"+pDef.hGetID()+"'.");
      fCodesRoles = pDef.hGetRolesCodes();
      // Role codes are always replaced, but actors are rebuilt only when a prescription is set.
      if (fPrescr != null) {
         IWUserMgr lUserMgr = fPrescr.hGetUnivers().hGetUserMgr();         
         String[][] lActeursIds = pDef.hGetActeursId();
         fActeurs = new IWUser[lActeursIds.length][];
         for (int i=0;i<lActeursIds.length;i++){
            String[] lActeursIdByRole = lActeursIds[i];
            // A null id list becomes an empty row so the role lookups can loop without null
            // checks.
            if (lActeursIdByRole== null) fActeurs[i] = new IWUser[0];
            else{
               fActeurs[i] = new IWUser[lActeursIdByRole.length]; 
               IWUser[] lActeursByRole = fActeurs[i];
               for (int j=0;j<lActeursIdByRole.length;j++){
                  lActeursByRole[j] = lUserMgr.hGetUser(lActeursIdByRole[j]);
               }
            }
         }
      }
   }
   
   public void wDeleteInstance() throws Exception {
      // ras dans le cas standard
   }
   

   public void wProductionUpdated(IWAgent pAgent) { 
   }
   
   public void wSaveIfNecessary(IHDialog pDial) throws Exception {
      // ras dans le cas standard
   }

   public String wResolveCodeAgent(IWAgent pAgent, String pRef) throws Exception {
      // Only a code wrapped in braces is dynamic: e.g. "{@ref}" evaluates the XPath "@ref" on the
      // agent element, or on the document element when pAgent is null, and returns its string
      // value; any other code comes back unchanged.
      if (pRef.startsWith("{") && pRef.endsWith("}")){
         XPathContext lCtx = hPopXPathContext();
         try{
            XPath lXpath = XPath.createXPath(pRef.substring(1,pRef.length()-1),null, PrefixResolverDefault.DEFAULT, 0);
            pRef = lXpath.execute(lCtx,pAgent!=null?((Element)pAgent):this.getDocumentElement()).str();
         }
         catch (Exception ex){
            throw (Exception)HLogMgr.hAddMessage(ex, "Echec à l'éxecution du code agent dynamique : "+pRef);
         }
         finally{
            // The context goes back to the pool even when evaluation fails.
            hFreeXPathContext(lCtx);
         }
      }
      return pRef;
   }
   
   public String toString(){
      StringBuffer lBuf = new StringBuffer();
      lBuf.append("<instance id=\"").append(fID).append("\">")
          .append(fPrescr)
          .append("</instance>");
      return lBuf.toString();
   }
   
   /**
    * Recurses up the parent components until the one directly under the principal, then descends
    * by codes; e.g. for principal P > A > B, asking for B first gets A's agent from P's agent,
    * then B's agent from A's.
    */
   protected IWAgent xGetAgentAssoc(IWAgent pAgent, IWComposant pComposant) throws Exception {
      IWAgent lAgent = null;
      IWComposant lCompPere = pComposant.hGetComposantPere();
      if (lCompPere.hIsComposantPrincipal()) lAgent = pAgent.hGetAgentAssoc(pComposant.hGetCode());
      else lAgent = xGetAgentAssoc(pAgent, lCompPere).hGetAgentAssoc(pComposant.hGetCode());
      return lAgent;
   }

   protected void xCreateDom(){
      Element lRootElem = createElement("in");
      lRootElem.setAttribute("id", fID);    
      fEtatRoot = createElement("etat");     
      lRootElem.appendChild(fEtatRoot);
      ((ElementImpl)fEtatRoot).setComplete(true);
      fParentAllAgents = createElement("co");
      lRootElem.appendChild(fParentAllAgents);
      this.appendChild(lRootElem);
   }
   
   /**
    * Linear scan of the direct children of "co"; the first node whose name equals the resolved
    * code is taken as that agent.
    */
   protected IWAgent xLookForAgentPrinc(String pRef){
      Node lAgentChild = fParentAllAgents.getFirstChild();
      while (lAgentChild != null){
         if (lAgentChild.getNodeName().equals(pRef)) return (IWAgent)lAgentChild;
         lAgentChild = lAgentChild.getNextSibling();
      }
      return null;
   }
}
