package com.velvevo.m.co.dialog;

import com.velvevo.m.co.context.IHContext;
import com.velvevo.m.co.context.IHContextInteractif;
import com.velvevo.m.co.user.IUser;

import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.IReaderHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base des dialogues (de service et d'agent) : action et paramètre, contexte, dialogue précédent,
 * variables et pile d'exécution.
 * <br>{@link #hExecute()} exécute l'action par {@link #xExecute()} ; si celle-ci renvoie vers un
 * autre dialogue, il est exécuté à son tour et c'est son résultat qui est retourné.
 */
public abstract class HDialog implements IHDialog, IHContext {

  /** Contexte du dialogue ; le dialogue lui-même tant qu'aucun autre ne lui est fixé. */
  protected IHContext fContext = this;

  /**
   * Dialogue that redirected to this one. It is null for the initial dialogue, which is where
   * hGetDialogInitial stops.
   */
  protected IHDialog fDialogPrec = null;

  /**
   * Null means the default action. hSetCdAction stores an empty code as null so the default still
   * applies.
   */
  private String fCdAction = null;

  protected String fParam1 = null;

  /** Variables du dialogue, créées au premier hSetVar. */
  protected Map<String, Object> fVars = null;

  /** Pile d'exécution (ex : agents en cours de calcul), créée au premier push. */
  protected List<Object> fExecStack = null;

  /**
   * Exécute l'action, puis, si l'action garde ce dialogue, le post-traitement ; un autre dialogue
   * retourné est exécuté à son tour.
   */
  @Override
  public final IHDialog hExecute() throws Exception {
    IHDialog vNewDialog = xExecute();
    // The post-treatment runs only when the action kept this dialogue; a redirection skips it.
    if (vNewDialog == this) {
      vNewDialog = xPostExecute();
    }
    // The result of xPostExecute is checked again, so a post-treatment can also redirect. Each
    // redirection adds a recursive hExecute call, so dialogues that redirect to each other in a
    // cycle recurse without end.
    if (vNewDialog != this) {
      vNewDialog = vNewDialog.hExecute();
    }
    return vNewDialog;
  }

  /**
   * Exécute le traitement de retour de l'utilisateur puis le dialogue qui en résulte, même s'il
   * s'agit de celui-ci.
   */
  public final IHDialog hExecuteRetourUser() throws Exception {
    // Unlike hExecute, the result of xRetourUser is executed even when it is this dialogue, so a
    // user return runs the action again.
    return xRetourUser().hExecute();
  }

  @Override
  public final String hGetCdAction() {
    return fCdAction != null ? fCdAction : wGetDefaultCdAction();
  }

  @Override
  public final void hSetCdAction(String pCdAction) {
    // An empty code is normalised to null so that hGetCdAction falls back to wGetDefaultCdAction.
    fCdAction = (pCdAction != null && pCdAction.length() > 0) ? pCdAction : null;
  }

  @Override
  public final String hGetParam() {
    return fParam1;
  }

  @Override
  public void hSetParam(String pParam) {
    fParam1 = pParam;
  }

  /**
   * L'utilisateur est celui du contexte interactif du dialogue ; null si le contexte n'en porte pas.
   */
  @Override
  public final IUser hGetUser() {
    // Any non-interactive context gives no user, including the dialogue itself acting as its
    // default context.
    if (fContext instanceof IHContextInteractif) return ((IHContextInteractif) fContext).hGetUser();
    return null;
  }

  @Override
  public Object hGetVar(String pName) {
    return fVars != null ? fVars.get(pName) : null;
  }

  @Override
  public void hSetVar(String pName, Object pValue) {
    // A null value removes the variable instead of storing null, so hGetVar cannot tell an absent
    // variable from a null one.
    if (pValue == null) {
      if (fVars != null) fVars.remove(pName);
    } else {
      if (fVars == null) fVars = new HashMap<String, Object>();
      fVars.put(pName, pValue);
    }
  }

  @Override
  public final IHDialog hGetDialogPrec() {
    return fDialogPrec;
  }

  @Override
  public final void hSetDialogPrec(IHDialog pDialogPrec) {
    fDialogPrec = pDialogPrec;
  }

  /**
   * Remonte les dialogues précédents jusqu'au dialogue initial.
   */
  public final IHDialog hGetDialogInitial() {
    IHDialog vDialog = this;
    while (vDialog.hGetDialogPrec() != null) vDialog = vDialog.hGetDialogPrec();
    return vDialog;
  }

  /**
   * Initialise le dialogue comme suite du dialogue précédent : il en reprend le contexte.
   */
  public void hInitFromDialogPrec(IHDialog pDialogPrec) {
    hSetDialogPrec(pDialogPrec);
    // The context reference is shared, not copied, so the new dialogue sees the same user and
    // buffers as the previous one.
    hSetContext(pDialogPrec.hGetContext());
  }

  @Override
  public IHContext hGetContext() {
    return fContext;
  }

  @Override
  public void hSetContext(IHContext pContext) {
    // Null falls back to this, which keeps the rule that hGetContext never returns null.
    fContext = (pContext != null) ? pContext : this;
  }

  /**
   * Le dialogue sans autre contexte est son propre contexte : il répond par ses variables.
   */
  @Override
  public Object hGet(String pName) {
    return hGetVar(pName);
  }

  @Override
  public void hExecStackPush(Object pObject) {
    if (fExecStack == null) fExecStack = new ArrayList<Object>();
    fExecStack.add(pObject);
  }

  @Override
  public void hExecStackPop() {
    // Throws NullPointerException before the first push, and IndexOutOfBoundsException once the
    // stack is empty.
    fExecStack.remove(fExecStack.size() - 1);
  }

  @Override
  public Object hExecStackGet(int pIndex) {
    // Index 0 is the first element pushed. Before the first push this throws NullPointerException.
    return fExecStack.get(pIndex);
  }

  @Override
  public int hExecStackSize() {
    return fExecStack != null ? fExecStack.size() : 0;
  }

  /**
   * Page ou objet résultat ; aucun par défaut, les dialogues qui en produisent le redéfinissent.
   */
  @Override
  public Object hGetPageResultat() {
    return null;
  }

  /**
   * Initialiseur de paramètres du type demandé ; aucun par défaut.
   */
  @Override
  public Object hGetParamsInitializer(Class pTypeParams) {
    return null;
  }

  /**
   * Par défaut, l'initialiseur que le dialogue donne pour la lecture d'une requête HTTP.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame) {
    // Bridges the execution frame to hGetParamsInitializer by asking for an IReaderHttpRequest
    // initializer.
    return hGetParamsInitializer(IReaderHttpRequest.class);
  }

  /**
   * Par défaut, la page résultat du dialogue.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame) {
    return hGetPageResultat();
  }

  /**
   * Action exécutée quand aucune cdaction n'est fixée.
   */
  protected abstract String wGetDefaultCdAction();

  /**
   * Traitement de l'action : retourne ce dialogue, ou le dialogue vers lequel l'action renvoie.
   */
  protected abstract IHDialog xExecute() throws Exception;

  /**
   * Post-traitement, quand l'action a gardé ce dialogue ; peut encore renvoyer vers un autre.
   */
  protected IHDialog xPostExecute() throws Exception {
    return this;
  }

  /**
   * Traitement du retour de l'utilisateur vers ce dialogue.
   */
  protected IHDialog xRetourUser() throws Exception {
    return this;
  }
}
