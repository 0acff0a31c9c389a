/*
 * Base of component instances. Each holds its type, code, id, source document, path and parent,
 * plus intitule, actif and descriptif data produced from its type. Setup runs wInitContext first,
 * then wInitPrinc for a main component or wInitAssoc for an associated one; both call xInit, which
 * builds the standard data, runs the subclass wInit and asks each child type to create associated
 * components. Associated components form a singly linked list per parent through fFirst and fNext,
 * maintained by wAddComposant and searched by code or by slash path. A component also resolves
 * source aliases through the content manager and lazily builds an XPath context that exposes it as
 * a variable.
 */
package com.velvevo.m.co.composant;

import com.velvevo.m.co.donnee.IAgentData;
import com.velvevo.m.co.univers.IWUnivers;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.random.SrcFeatureRandom;
import com.velvevo.xsldom.xpath.VariableStack;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.objects.XObject;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Classe m\u00E8re de toutes impl\u00E9mentation de composant. Un composant est une instance d'une classe composant
 * @see IWComposant
 *  */
public abstract class WComposant implements IWComposant, ISrcAliasResolver {

  /**
   * Not serialized. Set by wInitContext, which must run before any method that reaches the
   * universe through it.
   */
  protected transient IHComposantType fComposantType = null;
  protected String fCode = null;
  protected String fId = null;
  protected ISrcNode fDocSource = null;
  protected String fPath = null;
  /**
   * Null for a main component; hIsComposantPrincipal relies on this.
   */
  protected IWComposant fCompPere = null;
  protected String fUrlPublication = null;
  /**
   * IAgentData.NULL marks an unset property; toXMLString compares against it by identity.
   */
  protected IAgentData fIntitule = IAgentData.NULL;
  protected IAgentData fActif = IAgentData.NULL;
  protected IAgentData fDescriptif = IAgentData.NULL;

  /**
   * Built lazily by wGetXPathContext and dropped at the end of xInit.
   */
  protected XPathContext fXPathContext = null;

  protected Object fContenuMgrInfo = null; // information distribu\u00E9 de la lecture du contenu

  /**
   * Head of this component's associated components; each one links to the next through its own
   * fNext.
   */
  protected IWComposant fFirst = null;
  protected IWComposant fNext = null;

  protected WComposant() {
  }

  public final IAgentData hGetActif() {
    return fActif;
  }

  public final String hGetCode() {
    return fCode;
  }

  public final String hGetId() {
    return fId;
  }

  /**
   * A linear scan by exact code that returns the first match or null. wAddComposant replaces
   * entries with an equal code, so at most one match exists when the list is built only through
   * it.
   */
  public final IWComposant hGetCompAssoc(String codeCompAssoc) {
    for (IWComposant compAssoc = fFirst; compAssoc != null; compAssoc = compAssoc.wGetNextComp()) {
      if (compAssoc.hGetCode().equals(codeCompAssoc))
        return compAssoc;
    }
    return null;
  }
	
	/**
	 * A leading slash starts at the main component, otherwise at this one. "." and empty segments
	 * stay put, ".." moves to the parent but never above the main component, and other segments
	 * look up an associated component by code, giving null once one is missing. Example: for
	 * "/a/b", currentPos starts at 1 and the loop reads "a" up to the slash at position 2; indexOf
	 * then returns -1, and the final block reads "b" from position 3.
	 */
	public final IWComposant hGetCompAssocParRef(String codeChemin) throws Exception{
		IWComposant composant = null;
		int currentPos = 0;
		if (codeChemin.startsWith("/")){
			composant = hGetComposantPrincipal();
			currentPos ++;
		} else {
			composant = this;
		}
		int nextPos = 0;
		int lastPos = codeChemin.length()-1;
		// The loop stops when no slash remains (indexOf gives -1) or when the next slash is the
		// last character.
		while ((composant != null) && (((nextPos=codeChemin.indexOf('/', currentPos)) < lastPos) && (nextPos > 0))){
			String codeComp = codeChemin.substring(currentPos, nextPos);
			if (!(codeComp.equals(".") || codeComp.equals(""))){
				if (codeComp.equals("..")){
					if (!composant.hIsComposantPrincipal()){
						composant = composant.hGetComposantPere();
					}
				} else {
					composant = composant.hGetCompAssoc(codeComp);
				}
			}
			currentPos = nextPos+1;
		}
		// The last segment, or the whole path when it has no slash, is resolved the same way.
		if ((nextPos < lastPos) && (composant != null)){
			String codeComp = codeChemin.substring(currentPos);
			if (codeComp.equals("..")){
				if (!composant.hIsComposantPrincipal()){
					composant = composant.hGetComposantPere();
				}
			} else if (!codeComp.equals(".")){
				composant = composant.hGetCompAssoc(codeComp);
			}
		}
		return composant;
	}


  public final String hGetComposantPath() {
    return fPath;
  }

  public final IWComposant hGetComposantPere() {
    return fCompPere;
  }


  public final IWComposant hGetComposantPrincipal() {
    // Recurses up the parent chain to the component that has no parent.
    return (fCompPere != null) ? fCompPere.hGetComposantPrincipal() : this;
  }

  public final IHComposantType hGetComposantType() {
    return fComposantType;
  }

  public final IAgentData hGetDescriptif() {
    return fDescriptif;
  }

  /**
   * Always NULL, so toXMLString never writes an icone element.
   */
  public final IAgentData hGetIcone() {
    return IAgentData.NULL;
  }

  public final IAgentData hGetIntitule() {
    return fIntitule;
  }

  public final IWUnivers hGetUnivers() {
    return fComposantType.hGetUnivers();
  }
  
  public ISrcNode hGetDocSource(){
    return fDocSource;
  }

  /**
   * Elément racine de la source du composant, relue à chaque appel ; null si elle n'est pas
   * lisible.
   */
  public Element hGetElemSource() throws Exception {
    if (fDocSource == null) return null;
    InputStream vIn = fDocSource.newInputStream(false);
    if (vIn == null) return null;
    try {
      // A namespace-aware parse; the system id lets relative references in the source resolve.
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      return vFactory.newDocumentBuilder().parse(vIn, SrcFeaturePaths.getXmlSystemId(fDocSource)).getDocumentElement();
    } finally {
      vIn.close();
    }
  }
  
  public final boolean hIsComposantPrincipal() {
    return (fCompPere == null);
  }

  /**
   * Used as the source alias resolver: the content manager resolves the url relative to this
   * component.
   */
  public String resolveAlias(String url) throws Exception {
    return hGetUnivers().hGetContenuMgr().hResolveUrl(url, this);
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<composant path=\"").append(hGetComposantPath());
    buf.append("\" class=\"").append(this.getClass().getName());
    buf.append("\" source=\"").append(fDocSource.getSrcUri()).append("\">");
    buf.append(fComposantType).append("</composant>");
    return buf.toString();
  }

  /**
   * The detail wrapper opens on the first non-NULL standard property and closes once after the
   * last. For example, a component with only an intitule gives comp, then detail, then intitule,
   * with no icone, descriptif or actif.
   */
  public String toXMLString() {
    String rtn = "";
    boolean detailDansComp = false;
    rtn += "<comp ";
    rtn += "code=\"";
    rtn += hGetCode();
    rtn += "\" type=\"";
    rtn += hGetComposantType().hGetCode();
    rtn += "\">";
    if (hGetIntitule() != IAgentData.NULL) {
      if (detailDansComp == false) {
        detailDansComp = true;
        rtn += "<detail>";
      }
      rtn += "<intitule>";
      rtn += hGetIntitule().toString();
      rtn += "</intitule>";
    }
    if (hGetIcone() != IAgentData.NULL) {
      if (detailDansComp == false) {
        detailDansComp = true;
        rtn += "<detail>";
      }
      rtn += "<icone>";
      rtn += hGetIcone().toString();
      rtn += "</icone>"; 
    }
    if (hGetDescriptif() != IAgentData.NULL) {
      if (detailDansComp == false) {
        detailDansComp = true;
        rtn += "<detail>";
      }
      rtn += "<descriptif>";
      rtn += hGetDescriptif().toString();
      rtn += "</descriptif>";
    }
    if (hGetActif() != IAgentData.NULL) {
      if (detailDansComp == false) {
        detailDansComp = true;
        rtn += "<detail>";
      }
      rtn += "<actif>";
      rtn += hGetActif().toString();
      rtn += "</actif>";
    }
    if (detailDansComp) {
      rtn += "</detail>";
    }
    rtn += "</comp>";
    return rtn;
  }
  
  /**
   * Replaces in place an associated component with the same code, keeping its position; otherwise
   * it prepends. For example, adding a new a to the list b, a gives b, a'; then adding c gives c,
   * b, a'. Synchronized on this parent.
   */
  public final synchronized void wAddComposant(IWComposant composant) {
    String codeComposant = composant.hGetCode();
    IWComposant compAssocCurrent = fFirst;
    IWComposant compAssocPrec = null;
    while (compAssocCurrent != null) {
      if (compAssocCurrent.hGetCode().equals(codeComposant)) {
        if (compAssocPrec == null)
          fFirst = composant;
        else
          compAssocPrec.wSetNextComp(composant);
        // The replacement takes over the old entry's successor, which unlinks the old entry.
        composant.wSetNextComp(compAssocCurrent.wGetNextComp());
        return;
      }
      compAssocPrec = compAssocCurrent;
      compAssocCurrent = compAssocCurrent.wGetNextComp();
    }
    // Ajout en t\u00EAte
    composant.wSetNextComp(fFirst);
    fFirst = composant;
  }

  public final Object wGetContenuMgrInfo() {
    return fContenuMgrInfo;
  }

  public final String wGetUrlPublication() {
    return fUrlPublication;
  }
  /**
   * Must precede wInitPrinc or wInitAssoc, which reach the universe through the type.
   */
  public final void wInitContext(IHComposantType compType, ISrcNode source) throws Exception{
    fComposantType = compType;
    fDocSource = source;
  }
  
  /**
   * Init du composant.
   * - activation du modele de contenu
   * - init des propri\u00E9t\u00E9es standards
   * - init des champs sp\u00E9cifiques
   * - init des composants associ\u00E9s
   */
  public final void wInitPrinc(String code, String id, Element infos, Object contenuMgrInfo, XPathContext pContext) throws Exception{
    fCode = code;
    // Main paths start with @; the code doc gives @doc.
    fPath = '@'+code;
    fId = id;
    hGetUnivers().hGetContenuMgr().hInitComposantPrinc(this, infos, fDocSource, contenuMgrInfo);
    xInit(infos, pContext);
    hGetUnivers().hGetContenuMgr().hInitComposantPrincEnd(this, infos, fDocSource, contenuMgrInfo);
  }
  
  public void wInitAssoc(IWComposant compPere, String code, String id, Element infos, XPathContext pContext) throws Exception{
    fCode = code;
    fId = id;
    fCompPere = compPere;
    // Capacity is sized for the parent path, the slash and the code; for example, parent @doc and
    // code sec give @doc/sec.
    StringBuffer pathBuf = new StringBuffer(fCompPere.hGetComposantPath().length() + fCode.length() + 1);
    pathBuf.append(fCompPere.hGetComposantPath());
    pathBuf.append('/').append(fCode);
    fPath = pathBuf.toString();
    // The content manager hooks run before and after xInit, and the component joins its parent's
    // list only after its own associated components have been created.
    hGetUnivers().hGetContenuMgr().hInitComposantAssoc(this, infos, fDocSource);
    xInit(infos, pContext);
    fCompPere.wAddComposant(this);
    hGetUnivers().hGetContenuMgr().hInitComposantAssocEnd(this, infos, fDocSource);
  }

  protected abstract void wInit(XPathContext pContext) throws Exception;

  public final String wNewPublicationRessource(String suffixe) throws Exception {
    // Requires wSetUrlPublication to have been called. The fixed "xx" is appended before a random
    // file is created in the publication space, and that file's URI is returned.
    String urlRsrc = wGetUrlPublication().concat("xx");
    return SrcFeatureRandom.newRandomFile(hGetUnivers().hGetEspace(IWUnivers.ESPACE_PUBLICATION), urlRsrc, suffixe).getSrcUri();
  }
  
  public final void wSetContenuMgrInfo(Object info) {
    fContenuMgrInfo = info;
  }

  public final void wSetUrlPublication(String urlPublication) {
    fUrlPublication = urlPublication;
  }

  protected final void xInit(Element infos, XPathContext pContext) throws Exception {
    // Proprietes standard
    try {
      // Each standard property comes from the type's matching data bound to this component; a
      // failure is rethrown with the property name and this component added.
      fIntitule = fComposantType.hGetIntitule().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00E0 l'initialisation du champ 'Intitule' du composant " + toString());
    }
    try {
      fActif = fComposantType.hGetActif().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00E0 l'initialisation du champ 'Actif' du composant " + toString());
    }
    try {
      fDescriptif = fComposantType.hGetDescriptif().wSetComposant(this, pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00E0 l'initialisation du champ 'Descriptif' du composant " + toString());
    }
    // Init donnee specifique
    try {
      wInit(pContext);
    } catch (Exception e) {
      throw (Exception) HLogMgr.hAddMessage(e, "Echec \u00E0 l'initialisation du composant : '" + this + "'.");
    }
    // Each child type of this type, in list order, creates its associated components under this
    // one.
    for (IHComposantType lastCompType = fComposantType.wGetFirstChildCompType(); lastCompType != null; lastCompType = lastCompType.wGetNextCompType()) {
      lastCompType.hCreateComposantAssoc(this, infos, fDocSource, pContext);
    }
    // Forces wGetXPathContext to build a new context on its next use.
    fXPathContext = null;
  }
  
  public XPathContext wGetXPathContext() {
    if (fXPathContext == null) {
      fXPathContext = new XPathContext();
      VariableStack varStack = fXPathContext.getVarStack();
      varStack.pushVariable(ZXPath.QNAME_VCOMP, new XObject(this));
      // The component variable is pushed before the global frame is marked, so it sits in the
      // global frame of the stack.
      varStack.markGlobalStackFrame();
    }
    return fXPathContext;
  }
  
  public IWComposant wGetFirstChildComp() {
    return fFirst;
  }
  
  public IWComposant wGetNextComp() {
    return fNext;
  }
  public void wSetNextComp(IWComposant composant){
    fNext = composant;
  }
}
