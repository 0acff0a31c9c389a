package com.velvevo.m.ge.agent;

import com.velvevo.m.co.agent.HADialog;
import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.ge.agent.callgen.HAgentCallGen;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generateur.IDynamicFile;
import com.velvevo.m.ge.generateur.IGenerator;
import com.velvevo.s.co.source.IHSource;
import com.velvevo.s.fw.util.mime.HMimeMgr;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.universe.execframe.IExecFrame;
import eu.velvevo.universe.execframe.httpservlet.ISenderHttpResponse;

import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base des dialogues d'export. Pendant une génération, un dialogue n'enchaîne pas vers le dialogue
 * suivant : il écrit le script (js) qui, dans la publication, y conduit. Appelé par son url, hors d'une génération,
 * il fait générer son instance (voir hGetGenerateur) et répond sa page. Les actions de navigation
 * (GoToNext, GetNext, GoToPrec, GetPrec) écrivent le script d'entrée du dialogue vers lequel
 * HADialog aurait enchaîné.
 */
public abstract class HADialogExport extends HADialog implements IWADialogExport, ISenderHttpResponse {

  /** Mode d'écriture des scripts d'entrée ("exe" : le chargement seul de la page). */
  protected String fScriptMode = null;

  /** Le dialogue est traité aussitôt par le générateur au lieu d'être mis en file. */
  protected boolean fSynchMode = false;

  /** Fichier résultat donné par un générateur com.velvevo.m.ge.generator. */
  protected com.velvevo.m.ge.generator.IDynamicFile fResultFile = null;

  public boolean wGetSynchMode() {
    return fSynchMode;
  }

  /** Paramètre de la classe de composant : la référence, depuis l'agent, de l'agent d'appel de générateur. */
  public static final String PARAM_CALLGEN = "callGen";

  /** Générateur de la génération que le dialogue a lancée hors d'une génération (l'agent appelé par son url). */
  protected IGenerator fGenerationForPage = null;

  /**
   * Le générateur du contexte de génération du dialogue. Hors d'une génération, l'agent d'appel de générateur que nomme
   * le paramètre callGen de la classe de composant génère l'instance, et le dialogue prend ce générateur : sa page est
   * celle que la génération a écrite. Sans ce paramètre, une erreur.
   */
  public IGenerator hGetGenerateur() {
    // The generation is launched only when the context has no generator. Once launched, the
    // context set below serves the later calls.
    if (!(hGetContext() instanceof HContextGenerator) || ((HContextGenerator) hGetContext()).hGetGenerateur() == null) {
      Object vRef = fAgent.hGetComposant().hGetComposantType().hGetClasseComposant().hGetParam(PARAM_CALLGEN);
      if (vRef == null)
        throw LogMgr.newException("Le dialogue de l'agent %s n'est pas exécuté dans une génération : sa page n'est produite que par un générateur.", fAgent.hGetAgentPath());
      try {
        // The reference from the callGen parameter is trimmed before lookup.
        IWAgent vCallGen = fAgent.hGetAgentParRef(vRef.toString().trim());
        if (!(vCallGen instanceof HAgentCallGen))
          throw LogMgr.newException("L'agent '%s' (paramètre callGen) de l'agent %s n'appelle pas de générateur.", vRef.toString().trim(), fAgent.hGetAgentPath());
        HContextGenerator vContext = new HContextGenerator();
        vContext.wSetUser(hGetUser());
        // fGenerationForPage marks that this dialog launched its own generation. getDialogResult
        // relies on it.
        vContext.wSetGenerator(fGenerationForPage = ((HAgentCallGen) vCallGen).hGenerate(this));
        hSetContext(vContext);
      } catch (RuntimeException e) {
        // Runtime exceptions, including the ones thrown above, pass as they are. Only checked
        // exceptions get the wrapping message.
        throw e;
      } catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Echec à la génération de la page de l'agent %s.", fAgent.hGetAgentPath());
      }
    }
    return ((HContextGenerator) hGetContext()).hGetGenerateur();
  }

  /** Hors d'une génération, le dialogue envoie lui-même sa page. */
  public Object getDialogResult(IExecFrame pExecFrame) {
    // This returns the dialog itself only when it ran its own generation and has a page. Otherwise
    // the usual HADialog result applies.
    return fGenerationForPage != null && hGetPageRes() != null ? this : super.getDialogResult(pExecFrame);
  }

  /** La page écrite par la génération, avec son type (celui de son extension) ; une erreur si la génération ne l'a pas écrite. */
  public void sendDialogResult(IHDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    IHSource vPage = hGetPageRes().getDestFile();
    // A missing page or any status other than 1 is rejected before anything is written to the
    // response.
    if (vPage == null || vPage.hGetStatus() != 1)
      throw LogMgr.newException("La page '%s' de l'agent %s n'a pas été écrite par la génération.", hGetPageRes().getDestUrl(), fAgent.hGetAgentPath());
    String vMime = vPage.hGetContentType();
    // When the source gives no type, the type comes from the url extension. An empty type falls
    // back to application/octet-stream.
    if (vMime == null) vMime = HMimeMgr.hGetMimeMgr(null).hGetMimeFromUrl(vPage.hGetUri());
    pResp.setContentType(vMime != null && vMime.length() > 0 ? vMime : "application/octet-stream");
    // Only the page stream is closed here. The response stream is left open.
    try (InputStream vIn = vPage.hGetInputStream()) {
      vIn.transferTo(pResp.getOutputStream());
    }
  }

  public abstract IDynamicFile hGetPageRes();

  /** Url de la page résultat : aucune par défaut. */
  public String hGetUrlPageRes() throws Exception {
    return null;
  }

  public com.velvevo.m.ge.generator.IDynamicFile getResultFile() {
    return fResultFile;
  }

  public void wSetResultFile(com.velvevo.m.ge.generator.IDynamicFile pResultFile) {
    fResultFile = pResultFile;
  }

  public String getResultFileUrl() throws Exception {
    return hGetUrlPageRes();
  }

  /** Etape 0 par défaut : produit dans l'ordre d'arrivée. */
  public int hGetStep() throws Exception {
    return 0;
  }

  /** Le dialogue garde sa propre copie de la hiérarchie et ne dépend plus du dialogue précédent. */
  public void hFreezeForAsynch() {
    // The own copy keeps later changes to the shared hierarchy away from this dialog. Dropping
    // fDialogPrec releases the previous dialog.
    if (fHier != null) fHier = new ArrayList(fHier);
    fDialogPrec = null;
  }

  /** Deux exports sont équivalents s'ils sont de même classe, sur le même agent et la même action. */
  public boolean hIsEqualExport(IWADialogExport pDialog) {
    // Agents are compared by identity. hGetCdAction() of this dialog must not be null.
    return pDialog != null && pDialog.getClass() == getClass() && pDialog.hGetAgent() == fAgent && hGetCdAction().equals(pDialog.hGetCdAction());
  }

  /**
   * This is final: subclasses change the script through wWriteScriptEntree.
   */
  public final void hWriteScriptEntree(StringBuffer pBuf) throws Exception {
    wWriteScriptEntree(pBuf);
  }

  /** Script d'entrée selon l'action de navigation ; rien pour une autre action. */
  protected void wWriteScriptEntree(StringBuffer pBuf) throws Exception {
    String vCdAction = hGetCdAction();
    if ("GoToNext".equals(vCdAction)) {
      wScriptGoToNext(pBuf);
    } else if ("GetNext".equals(vCdAction)) {
      wScriptGetNext(pBuf);
    } else if ("GoToPrec".equals(vCdAction)) {
      wScriptGoToPrec(pBuf);
    } else if ("GetPrec".equals(vCdAction)) {
      wScriptGetPrec(pBuf);
    }
  }

  /** Script de sortie du dialogue vers pDialogSuivant : aucun par défaut. */
  protected void wWriteScriptSortie(StringBuffer pBuf, IHDialog pDialogSuivant) throws Exception {
  }

  /** Reste sur l'agent s'il est encore actif (action par défaut), sinon va au suivant. */
  protected void wScriptGetNext(StringBuffer pBuf) throws Exception {
    if (fAgent.hIsActif(this)) {
      // The default action must be neither GetNext nor GetPrec, or this recursion never ends while
      // the agent stays active.
      hSetCdAction(wGetDefaultCdAction());
      wWriteScriptEntree(pBuf);
    } else {
      wScriptGoToNext(pBuf);
    }
  }

  protected void wScriptGetPrec(StringBuffer pBuf) throws Exception {
    if (fAgent.hIsActif(this)) {
      hSetCdAction(wGetDefaultCdAction());
      wWriteScriptEntree(pBuf);
    } else {
      wScriptGoToPrec(pBuf);
    }
  }

  protected void wScriptGoToNext(StringBuffer pBuf) throws Exception {
    xScriptGoToParent(pBuf, "GetNext");
  }

  protected void wScriptGoToPrec(StringBuffer pBuf) throws Exception {
    xScriptGoToParent(pBuf, "GetPrec");
  }

  /**
   * Le contrôle revient à l'agent parent (dernier de la hiérarchie), comme dans HADialog : son
   * dialogue écrit son script d'entrée pour l'action pCdAction. Sans parent, rien n'est écrit.
   */
  protected void xScriptGoToParent(StringBuffer pBuf, String pCdAction) throws Exception {
    if (fHier == null || fHier.size() == 0) return;
    // The parent's new dialog gets its own hierarchy, from which the parent itself is removed at
    // the index it has in fHier.
    IWADialog vDialog = ((IWAgent) fHier.get(fHier.size() - 1)).hNewDialog(this);
    vDialog.hGetHier().remove(fHier.size() - 1);
    vDialog.hSetCdAction(pCdAction);
    wWriteScriptSortie(pBuf, vDialog);
    // The exit script is always written, but only an export dialog adds its entry script.
    if (vDialog instanceof IWADialogExport) ((IWADialogExport) vDialog).hWriteScriptEntree(pBuf);
  }
}
