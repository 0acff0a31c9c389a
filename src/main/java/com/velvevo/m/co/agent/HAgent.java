package com.velvevo.m.co.agent;

import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.donnee.HDonneeUtils;
import com.velvevo.m.co.instance.IHAgentSaxHandler;
import com.velvevo.m.co.instance.IWInstFormation;
import com.velvevo.src.feature.paths.ISrcAliasResolver;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import com.velvevo.xsldom.xalan.stree.ElementImpl;

import eu.velvevo.fw.log.LogMgr;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Base des agents. Un agent est un élément du document de son instance de formation : il porte le
 * code de son composant comme nom ; un agent principal est fils de l'élément "co" de l'instance,
 * un agent associé est fils de l'agent de son composant père. Les données propres de l'agent sont
 * ses attributs et ses autres éléments fils.
 * <br>Les agents associés sont créés à la première demande ({@link #hGetAgentAssoc(String)}).
 * Chaque classe d'agent désigne la classe de ses dialogues ({@link #xGetClassDialog()}).
 */
public abstract class HAgent extends ElementImpl implements IWAgent, ISrcAliasResolver {

  private static final long serialVersionUID = 4327619054178036118L;

  /** Composant dont l'agent est issu. */
  protected IWComposant fComposant = null;

  /** Instance de formation à laquelle appartient l'agent. */
  protected IWInstFormation fInstance = null;

  /**
   * @param pComposant composant de l'agent, son code est le nom de l'élément.
   * @param pInstance instance de l'agent, document qui porte l'élément.
   */
  public HAgent(IWComposant pComposant, IWInstFormation pInstance) {
    // The element name is the component code. The instance must be a DocumentImpl, otherwise the
    // cast throws.
    super((DocumentImpl) pInstance, pComposant.hGetCode(), true);
    fComposant = pComposant;
    fInstance = pInstance;
  }

  @Override
  public String hGetCode() {
    return fComposant.hGetCode();
  }

  public IWComposant hGetComposant() {
    return fComposant;
  }

  @Override
  public IWInstFormation hGetInstance() {
    return fInstance;
  }

  /**
   * Le chemin de l'agent est celui de son composant : "@code" pour un agent principal, chemin du
   * père + "/" + code pour un agent associé.
   */
  @Override
  public String hGetAgentPath() {
    return fComposant.hGetComposantPath();
  }

  /** L'agent père est l'élément parent s'il est un agent (null sous l'élément "co"). */
  @Override
  public IWAgent hGetAgentPere() {
    Node vParent = getParentNode();
    // Under the "co" element the parent is not an agent, so a principal agent gets null.
    return (vParent instanceof IWAgent) ? (IWAgent) vParent : null;
  }

  @Override
  public IWAgent hGetAgentPrinc() throws Exception {
    IWAgent vAgent = this;
    // Climbs until there is no parent. A principal agent returns itself.
    for (IWAgent vPere = hGetAgentPere(); vPere != null; vPere = vPere.hGetAgentPere()) {
      vAgent = vPere;
    }
    return vAgent;
  }

  /**
   * Résout une référence d'agent :
   * <ul>
   * <li>"@code" (ou "/@code") désigne l'agent principal de ce code dans l'instance ;</li>
   * <li>sinon la référence est relative à cet agent ;</li>
   * <li>la suite, segments séparés par "/", descend dans les agents associés : "." reste sur
   * l'agent, ".." remonte au père (sans dépasser l'agent principal).</li>
   * </ul>
   * Ex : "@princ/a/b" donne l'agent associé b de l'agent associé a de l'agent principal princ.
   * @return l'agent désigné, null si l'un des agents du chemin n'existe pas.
   */
  @Override
  public IWAgent hGetAgentParRef(String pRef) throws Exception {
    if (pRef == null) return null;
    // "/@x" is treated as "@x". Any other leading '/' gives an empty first segment, which is
    // skipped.
    String vRef = pRef.startsWith("/@") ? pRef.substring(1) : pRef;
    IWAgent vAgent = this;
    int vPos = 0;
    if (vRef.startsWith("@")) {
      int vEnd = vRef.indexOf('/');
      if (vEnd < 0) vEnd = vRef.length();
      // For "@princ/a/b" the code is "princ" and vPos becomes 7, the start of "a".
      vAgent = fInstance.hGetAgentPrinc(vRef.substring(1, vEnd));
      vPos = vEnd + 1;
    }
    // Stops as soon as one step is missing, and null is returned.
    while (vAgent != null && vPos < vRef.length()) {
      int vEnd = vRef.indexOf('/', vPos);
      if (vEnd < 0) vEnd = vRef.length();
      String vSegment = vRef.substring(vPos, vEnd);
      if (vSegment.equals("..")) {
        // ".." on the principal agent stays there.
        if (vAgent.hGetAgentPere() != null) vAgent = vAgent.hGetAgentPere();
      } else if (vSegment.length() > 0 && !vSegment.equals(".")) {
        vAgent = vAgent.hGetAgentAssoc(vSegment);
      }
      vPos = vEnd + 1;
    }
    return vAgent;
  }

  /**
   * Agent associé de ce code : l'élément fils de ce nom, créé à partir du composant associé de même
   * code s'il n'existe pas encore.
   * @return l'agent, null si le composant n'a pas de composant associé de ce code.
   */
  @Override
  public synchronized IWAgent hGetAgentAssoc(String pCode) throws Exception {
    // Synchronized so that two threads cannot both miss the child and append two agents with the
    // same code. An existing child is always reused.
    for (Node vCh = getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      if (vCh instanceof IWAgent && vCh.getNodeName().equals(pCode)) return (IWAgent) vCh;
    }
    IWComposant vComp = fComposant.hGetCompAssoc(pCode);
    if (vComp == null) return null;
    IWAgent vAgent = vComp.hNewAgent(fInstance);
    // wInit runs before the append, so the instance is told of the new agent.
    vAgent.wInit();
    appendChild((Node) vAgent);
    return vAgent;
  }

  /** L'élément de l'agent porte lui-même ses données. */
  @Override
  public Element hGetElementRoot() {
    return this;
  }

  /**
   * L'agent est actif sauf si la donnée "actif" de son composant s'évalue à faux ("0", "false") ;
   * sans donnée "actif" il l'est toujours.
   */
  @Override
  public boolean hIsActif(IHDialog pDialog) throws Exception {
    return HDonneeUtils.hGetBooleanEvalFalse(fComposant.hGetActif().getString(pDialog, this, null));
  }

  @Override
  public String hGetIntitule(IHDialog pDialog) throws Exception {
    return fComposant.hGetIntitule().getString(pDialog, this, null);
  }

  public String hGetDescriptif(IHDialog pDialog) throws Exception {
    return fComposant.hGetDescriptif().getString(pDialog, this, null);
  }

  /**
   * Nouveau dialogue rattaché à cet agent, avec une hiérarchie vide. Sa classe est celle que déclare
   * la classe de composant (élément "dialogue" de l'univers), à défaut celle de l'agent
   * ({@link #xGetClassDialog()}).
   */
  @Override
  public IWADialog hNewDialog() throws Exception {
    HADialog vDialog;
    try {
      // The class declared by the component type takes priority. Either class needs a public
      // no-arg constructor.
      Class vClass = fComposant.hGetComposantType().hGetClasseComposant().hGetDialogClasse();
      vDialog = (HADialog) (vClass != null ? vClass : xGetClassDialog()).newInstance();
    } catch (Exception e) {
      // Any failure, including a bad cast to HADialog, is rethrown with a message naming this
      // agent.
      throw (Exception) LogMgr.addMessage(e, "Echec à la création du dialogue de l'agent " + this);
    }
    // The agent is set directly and the hierarchy starts empty. hNewDialog(pDialogPrec) then takes
    // over the previous dialog's context.
    vDialog.fAgent = this;
    vDialog.hSetHier(new ArrayList<IWAgent>());
    return vDialog;
  }

  /**
   * Nouveau dialogue qui suit le dialogue donné : il en reprend le contexte et, s'il s'agit d'un
   * dialogue d'agent, une copie de la hiérarchie.
   */
  @Override
  public IWADialog hNewDialog(IHDialog pDialogPrec) throws Exception {
    HADialog vDialog = (HADialog) hNewDialog();
    vDialog.hInitFromDialogPrec(pDialogPrec);
    return vDialog;
  }

  /**
   * Un agent nouvellement créé modifie son instance : elle en est avertie (pour être enregistrée).
   */
  @Override
  public void wInit() throws Exception {
    // Every new agent, including those created by hGetAgentAssoc, marks the instance as updated.
    fInstance.wProductionUpdated(this);
  }

  /** Les données de l'agent ont changé : l'instance en est avertie. */
  public void wAgentUpdated(IWAgent pAgent) {
    fInstance.wProductionUpdated(pAgent);
  }

  /**
   * Lecteur propre à l'agent au chargement de son instance. L'agent de base n'en a pas : ses
   * éléments fils sont reconstruits tels quels dans le document de l'instance.
   */
  public IHAgentSaxHandler wPersonalizeAgentSaxHandler(Attributes pAttributes) {
    return null;
  }

  /** Résout une url (alias compris) dans le contexte de l'agent, par le gestionnaire de contenu. */
  @Override
  public String resolveAlias(String pAlias) throws Exception {
    // Resolved by the universe's content manager with this agent as context.
    return fComposant.hGetUnivers().hGetContenuMgr().hResolveUrl(pAlias, this);
  }

  public String hResolveAlias(String pAlias) throws Exception {
    return resolveAlias(pAlias);
  }

  @Override
  public String toString() {
    return "<agent path=\"" + hGetAgentPath() + "\" class=\"" + getClass().getName() + "\">" + fComposant + "</agent>";
  }

  /** Classe des dialogues de l'agent (sous-classe de {@link HADialog}). */
  protected abstract Class xGetClassDialog();
}
