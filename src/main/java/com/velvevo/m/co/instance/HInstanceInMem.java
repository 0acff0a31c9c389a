package com.velvevo.m.co.instance;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.prescription.IWPrescription;
import com.velvevo.m.co.univers.IWInstanceDef;
import com.velvevo.m.co.user.IUser;
import com.velvevo.m.co.user.IUserMgr;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;
import com.velvevo.xsldom.xml.utils.PrefixResolverDefault;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPath;
import com.velvevo.xsldom.xpath.XPathContext;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.util.xml.DomHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

/**
 * In-memory instance held as its own DOM document, with root <in id="..."> holding <etat/> for
 * state attributes and <co/> for agents. Each principal agent is an element child of <co/> whose
 * node name is its code. It also keeps a pool of reusable XPathContext objects.
 */
public class HInstanceInMem extends DocumentImpl implements IWInstFormation{
  
  /** Identifiant de la prescription */
  protected String                fID               = null;

  /** Prescription des agents de cette instance */
  protected IWPrescription        fPrescr           = null;

  /** Codes des roles */
  protected String[]              fCodesRoles       = null;

  /** Acteurs associés aux roles */
  protected IUser[][]            fActeurs          = null;
  
  /** Contenant des contenus */
  protected Element              fParentAllAgents = null;

  /** Agent principal */
  protected IWAgent                fAgentRoot        = null;

  /** Racine de l'état */
  protected Element              fEtatRoot        = null;

  /** Pile de XPathContext réutilisables */
  protected ArrayList            fXPathContextStack = new ArrayList(2);
    
  /** Constructeur vide, les données seront intialisées à partir d'un flux sax  */
  protected HInstanceInMem(){
    // fID, fPrescr, roles and actors stay null here. When loading, the SAX handler sets
    // fParentAllAgents, and fEtatRoot is found lazily on first state access.
    super(false);
  }
  
  /** Constructeur à partir d'une prescription et de la définition de l'instance. 
   * On initialise le DOM avec la racine &lt;in id="..."&gt;&lt;etat/&gt;&lt;co/&gt;&lt;/in&gt; avec le noeud etat marqué complete
   * On génère tout de suite la définition 
   * @param pPresc Prescription de l'instance
   * @param pInstDef Definition de l'instance
   * @throws Exception
   */
  public HInstanceInMem(IWPrescription pPresc, IWInstanceDef pInstDef) throws Exception{
    super(false);
    this.fPrescr = pPresc;
    // fID must be set before xCreateDom, which writes it as the root's id attribute. Because it
    // equals pInstDef's id, the check in wDefinitionUpdated passes.
    this.fID = pInstDef.hGetID();
    
    xCreateDom();
    
    // Definition
    wDefinitionUpdated(pInstDef);
  }
  
  /** Réinitialise (pour une utilisation ultérieure) et stock dans la pile un XPathContext
   * @param pXPathContext
   */
  public void hFreeXPathContext(XPathContext pXPathContext){
    // Contexts are reset before going back to the pool so the next hPopXPathContext caller sees no
    // variables, source trees or URI resolver left by the previous use. Only the add is done under
    // the lock.
    pXPathContext.reset();
    pXPathContext.setVarStack(new VariableStack());
    pXPathContext.getSourceTreeManager().reset();
    pXPathContext.getSourceTreeManager().setURIResolver(null);
    synchronized(fXPathContextStack){
      fXPathContextStack.add(pXPathContext);
    }
  }
  
  /** Retourne l'acteur de l'instance correspondant au rôle
   * @param pRole Code du rôle
   * @return Acteur univers associé au rôle
   * @throws Exception
   */
  public IUser hGetActeurByRole(String pRole)throws Exception{
    // Returns the first actor of the first role with this code that has at least one actor; roles
    // with an empty actor list are skipped. fCodesRoles and fActeurs are parallel arrays filled by
    // wDefinitionUpdated.
    for (int i = 0; i < fCodesRoles.length; i++) {
      if (fCodesRoles[i].equals(pRole)  && fActeurs[i].length > 0) return fActeurs[i][0];
    }
    return null;
  }

  /** Retourne les acteurs de l'instance correspondant au rôle
   * @param pRole Code du rôle
   * @return Tableau d'acteurs univers associés au rôle
   * @throws Exception
   */
  public IUser[] hGetActeursByRole(String pRole)throws Exception{
    // Returns the actor array of the first matching role, which may be empty; null only when no
    // role has this code.
    for (int i = 0; i < fCodesRoles.length; i++) {
      if (fCodesRoles[i].equals(pRole)) return fActeurs[i];
    }
    return null;
  }

  /** Retourne l'agent d'un composant, si le composant n'est pas principal, on affecte l'agent associé au composant associé à l'agent principal. 
   * @param pComposant composant dont on recherche l'agent
   * @return L'agent du composant ou null
   * @throws Exception
   */
  public IWAgent hGetAgent(IWComposant pComposant)throws Exception{
    // The principal agent is looked up, or created, from the component's principal code. For a
    // non-principal component the associated agent is then reached through the chain of parent
    // components.
    IWAgent vResult = hGetAgentPrinc(pComposant.hGetComposantPrincipal().hGetCode());
    if(vResult != null && !pComposant.hIsComposantPrincipal()){
      vResult = xGetAgentAssoc(vResult,pComposant);
    }
    return vResult;
  }

  /** Récupère un agent à l'intérieur d'un agent de cette instance par sa référence
   * @param pRef Référence de l'agent
   * @return Agent ou null si non trouvé
   * @throws Exception
   */
  public IWAgent hGetAgentParRef(String pRef) throws Exception{
    return hGetAgentRoot().hGetAgentParRef(pRef);
  }

  /** Récupère l'agent principal du composant passé en paramètre. Il sera créé s'il n'est pas déjà présent, ce qui entre autre appelle la méthode IWAgent.wInit()
   * @param pCodeComposant Code du composant.
   * @return IWAgent L'agent créé.
   * @throws Exception
   */
  public synchronized IWAgent hGetAgentPrinc(String pCodeComposant)throws Exception{
    // Synchronized so two threads cannot both miss the lookup and append the same principal agent
    // twice. A dynamic {xpath} code is evaluated against the document root, because the context is
    // null.
    pCodeComposant = wResolveCodeAgent(null, pCodeComposant);

    IWAgent vResult = xLookForAgentPrinc(pCodeComposant);
    if(vResult == null){
      IWComposant vComp = fPrescr.hGetUnivers().hGetContenuMgr().hGetComposantPrincParCode(fPrescr, pCodeComposant);
      // An unknown component code returns null without creating anything.
      if(vComp != null){
        // The agent is initialised before it is attached under <co/>, so it is only found by later
        // lookups once wInit has run.
        vResult = vComp.hNewAgent(this);
        vResult.wInit();
        
        fParentAllAgents.appendChild((Node)vResult);
      }
    }
    return vResult;
  }

  /** retourne l'agent racine de cette instance de prescription
   * @return IWAgent l'agent racine
   * @throws Exception
   */
  public IWAgent hGetAgentRoot()throws Exception{
    // Cached after the first successful resolution. Without a prescription the root agent stays
    // null.
    if(fAgentRoot ==null && fPrescr != null) {
      fAgentRoot = hGetAgentPrinc(fPrescr.hGetIdNoeudDepart());
    }
    return fAgentRoot;
  }
  
  /** Retourne la valeur d'un champ d'état
   * @param pCodeEtat String nom du champ d'état à retourner
   * @return String valeur du champ d'état ou null, si non défini
   */
  public String hGetEtat(String pCodeEtat){
    String vResult = null;
    // Found or created lazily because an instance loaded through the empty constructor never sets
    // fEtatRoot.
    if(fEtatRoot ==null) fEtatRoot = DomHelper.getFirstElementChildOrCreate(getDocumentElement(), "etat") ; //$NON-NLS-1$
    vResult = fEtatRoot.getAttribute(pCodeEtat);
    // DOM getAttribute returns "" for a missing attribute, so an absent field and a field set to
    // "" both read as null.
    if(vResult!= null && vResult.length() == 0)vResult = null;
    return vResult;
  }

  /** retourne l'identifiant de la prescription
   * @return String L'identifiant
   */
  public String hGetID(){
    return fID;
  }
  
  /** retourne la prescription de l'instance
   * @return la prescription
   */
  public IWPrescription hGetPrescription(){
    return fPrescr;
  }
  
  /** Teste si un acteur donnée à le rôle demandé
   * @param pActeur Acteur à tester
   * @param pRole Rôle à tester
   * @return boolean Vrai si l'acteur a le rôle.
   */
  public boolean hIsRole(IUser pActeur, String pRole){
    for (int i = 0; i < fCodesRoles.length; i++) {
      if (fCodesRoles[i].equals(pRole)){
        for (int ii = 0; ii < fActeurs[i].length; ii++) {
            // Actors are compared by identity, not with equals.
            if(pActeur == fActeurs[i][ii])return true;
        }
      }
    }
    return false;
  }
  
  /** Retourne un XPathContext prêt à l'emploi, repris de la pile s'il y en a un, sinon nouvellement créé.
   * @return XPathContext Prêt à l'emploi pour être utilisé
   * @see #hFreeXPathContext(XPathContext)
   */
  public XPathContext hPopXPathContext(){
    XPathContext vResult = null;
    synchronized(fXPathContextStack){
      // LIFO pool; the size check and the remove share one lock so two threads cannot take the
      // same context.
      if (fXPathContextStack.size() > 0){
        vResult = (XPathContext)fXPathContextStack.remove(fXPathContextStack.size() - 1);
      }
    }
    return vResult == null ? new XPathContext() : vResult;
  }
  
  /** Définie la valeur d'un champ de l'état
   * @param pCodeEtat Clef identifiant le champ à définir
   * @param pValeurEtat Valeur du champ à définir
   */
  public void hSetEtat(String pCodeEtat, String pValeurEtat){
    if(fEtatRoot ==null) fEtatRoot = DomHelper.getFirstElementChildOrCreate(getDocumentElement(), "etat") ; //$NON-NLS-1$
    fEtatRoot.setAttribute(pCodeEtat, pValeurEtat);
  }
  
  /** Retourne l'objet handler à utiliser lors du chargement d'une instance.
   * Cet objet une fois instancié reçoit les événements SAX et reconstruit à son niveau l'arborescence.
   * A chaque fois qu'il trouve une définition d'un agent, il demande à l'agent concerné de personnaliser son Handler.
   * @return ContentHandler Objet à injecter comme ContentHandler sur un parser SAX pour le chargement de l'instance
   */
  public ContentHandler wGetSaxHandlerForLoadInstance(){
    return new HInstanceSaxHandlerBase(this);
  }
  
  /** Indique aux agents que le statut ou la définition de cette instance à été modifié.
   * Cette méthode sera appelée lors de la création et du chargement de l'instance.  
   * Les agents initialisés doivent implémenter l'interface agent qui descendent de cette interface
   * @param pInstDef IInstanceDef La définition de l'instance
   * @throws Exception
   */
  public void wDefinitionUpdated(IWInstanceDef pInstDef) throws Exception{
    // The id is fixed once set. If fID is still null, nothing is checked and fID is not assigned
    // here.
    if(fID!=null && !fID.equals(pInstDef.hGetID()))throw new Exception("Il est impossible de modifier l'id d'une prescription d'une instance déjà créée. Ancien ID : '"+fID+"' Nouvel ID : '"+pInstDef.hGetID()+"'."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    fCodesRoles = pInstDef.hGetRolesCodes();
    if(fPrescr != null){
      IUserMgr vActMgr = fPrescr.hGetUnivers().getUserMgr();
      String[][] vActeursIds = pInstDef.hGetActeursId();
      // One actor array per entry of the ids array, expected to line up with fCodesRoles. A null
      // entry becomes an empty array so the role lookups can read its length.
      fActeurs = new IUser[vActeursIds.length][];
      for (int i = 0; i < vActeursIds.length; i++) {
        String[] vListIds = vActeursIds[i];
        if(vListIds == null){
          fActeurs[i] = new IUser[0];
        }else{
          fActeurs[i] = new IUser[vListIds.length];
          IUser[] vListActeurs = fActeurs[i];
          for (int ii = 0; ii < vListIds.length; ii++) {
            vListActeurs[ii] = vActMgr.getUser(vListIds[ii]);
          }
        }
      }
    }
  }
  
  /** Indique aux agents que cette instance doit être purgée de la base de données.
   * En plus de la purge de la table de production, il faut purger à ce moment toutes les données rattachées à cette instance.  
   * Les agents initialisés doivent implémenter l'interface agent qui descendent de cette interface
   * @throws Exception
   */
  public void wDeleteInstance() throws Exception{
  }
  
  /** Indique aux agents que des données de production ont changé suite à une nouvelle définition ou un nouvel imprimé reçu.
   * Les agents initialisés doivent implémenter l'interface agent qui descendent de cette interface
   * @param pAgent IAgent L'agent dont la production à changée
   */
  public void wProductionUpdated(IWAgent pAgent){
  }

  /** Méthode appelée plusieurs fois durant une session de travail pour au final s'assurer via cet appel, que toutes les données (état, données agent etc) sont sauvées.
   * Cette méthode n'est pas utilisé dans version web d'utilisation d'un dialogue, ne la programmer donc que si un dialogue web interagi avec cette instance de chargement.
   * En cas de session web cette méthode sera appelé de nombreuses fois, le programme décidera lui même si une sauvegarde est utile.
   * Le dialogue associé à la sauvegarde permet par exemple de faire apparaitre l'horodatage. 
   * Cepdendant ce paramètre ne doit pas être considéré comme obligatoire.
   * @param pDialog Dialogue associé à l'action en cours.
   * @throw Exception
   */
  public void wSaveIfNecessary(IHDialog pDialog) throws Exception{
  }

  /** Enregistrement sans dialogue associé, voir {@link #wSaveIfNecessary(IHDialog)}. */
  public void wSaveIfNecessary() throws Exception{
    wSaveIfNecessary(null);
  }
    
  /** Gère le code agent dynamique. Si le code passé en paramètre est parenthésé &#123;xxx&#125;, celui ci est interprété en tant qu'expression Xpath
   * sur l'agent pContext (ou sur la racine de l'instance si pContext est null). S'il n'est pas parenthésé, le code agent est retourné sans modification.
   * @param pContext L'agent contexte de l'évaluation, ou null
   * @param pCodeAgent Code de l'agent, ou code dynamique
   * @return Le code associé (ou pCodeAgent si ce n'est pas du code dynamique).
   * @throws Exception
   */
  public String wResolveCodeAgent(IWAgent pContext, String pCodeAgent) throws Exception{
    // Only a code both starting with "{" and ending with "}" is dynamic. For example "{@ref}"
    // evaluates "@ref" on the context agent and returns the result's string value.
    if(pCodeAgent.startsWith("{") && pCodeAgent.endsWith("}")){ //$NON-NLS-1$ //$NON-NLS-2$
      XPathContext vXPathContext = hPopXPathContext();
      try{
        XPath vXPath = XPath.createXPath(pCodeAgent.substring(1, pCodeAgent.length()-1), null, PrefixResolverDefault.DEFAULT, XPath.SELECT);
        // The context agent is used as an Element, so agents are expected to be DOM elements.
        pCodeAgent = vXPath.execute(vXPathContext, pContext != null ? (Element)pContext : getDocumentElement()).str();
      }catch(Exception e){
        // pCodeAgent still holds the original braced expression here, because the assignment did
        // not complete.
        throw (Exception)LogMgr.addMessage(e, "Echec à l'éxecution du code agent dynamique : "+pCodeAgent); //$NON-NLS-1$
      }finally{
        // Released in finally so the context returns to the pool even when evaluation fails.
        hFreeXPathContext(vXPathContext);
      }
    }
    return pCodeAgent;
  }
  
  @Override
  public String toString(){
    return "<instance id=\""+fID+"\">"+fPrescr+"</instance>"; //$NON-NLS-1$  //$NON-NLS-2$//$NON-NLS-3$
  }

  // OUTILS
  /** Recherche récursive du composant principal sur le composant pComposantAssoc, l'agent correspondant à l'agent pAgentPrinc est retourné
   * Cette méthode ne peut être utilisé que sur un composant différent du composant principal.
   * @param pAgentPrinc Agent principal
   * @param pComposantAssoc Composant associé
   * @return Agent correspondant au composant associé pour l'agent principal passé en paramètre
   */
  protected IWAgent xGetAgentAssoc(IWAgent pAgentPrinc, IWComposant pComposantAssoc) throws Exception{
    IWAgent vResult = null;
    IWComposant vCompPere = pComposantAssoc.hGetComposantPere();
    // Recursion climbs parent components until it reaches a direct child of the principal
    // component, then descends one hGetAgentAssoc call per level. For P > A > B, B resolves as
    // agentP.hGetAgentAssoc(A).hGetAgentAssoc(B).
    if(vCompPere.hIsComposantPrincipal()){
      vResult = pAgentPrinc.hGetAgentAssoc(pComposantAssoc.hGetCode());
    }else{
      vResult = xGetAgentAssoc(pAgentPrinc, vCompPere).hGetAgentAssoc(pComposantAssoc.hGetCode());
    }
    return vResult;
  }
  
  /** Crée le DOM vide
   * On initialise le DOM avec la racine &lt;in id="..."&gt;&lt;etat/&gt;&lt;co/&gt;&lt;/in&gt; avec le noeud etat marqué complete
   */
  protected void xCreateDom(){
    Element vRoot = createElement("in"); //$NON-NLS-1$
    vRoot.setAttribute("id", fID); //$NON-NLS-1$
    // The state node is marked complete in the stree, like the elements the SAX loader closes.
    fEtatRoot = createElement("etat"); //$NON-NLS-1$
    vRoot.appendChild(fEtatRoot);
    ((ElementImpl)fEtatRoot).setComplete(true);
    fParentAllAgents = createElement("co"); //$NON-NLS-1$
    vRoot.appendChild(fParentAllAgents);
    this.appendChild(vRoot);
  }
  
  /** Recherche un agent principal déjà présent, sans le créer
   * @param pCode Code l'agent à chercher
   * @return L'agent trouvé ou null
   */
  protected IWAgent xLookForAgentPrinc(String pCode){
    // Linear scan by node name; the first child named pCode wins.
    for(Node vCh=fParentAllAgents.getFirstChild() ; vCh != null ; vCh = vCh.getNextSibling()){
      if(vCh.getNodeName().equals(pCode)) return (IWAgent)vCh;
    }
    return null;
  }
}
