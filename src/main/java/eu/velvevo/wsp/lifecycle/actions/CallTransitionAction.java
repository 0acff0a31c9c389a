package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.donnee.IDataResolver;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.syntax.xon.XonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcTransition;
import eu.velvevo.wsp.lifecycle.LcActionBase;
import eu.velvevo.wsp.lifecycle.context.ContextLcTransition;
import eu.velvevo.wsp.wspsvc.lifecycle.WspSvcLifeCycle;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/*
 * Parametre du xml :
 *   - lifeCycleSvc      service lifecycle qui implémente la transition (par défaut lifeCycle)
 *   - transition        transition à executer
 *   - continueIfFailed  Si en cas d'échec (exception) l'action est interrompue (false) ou ignorée (true)
 *
 * On peut ensuite fournir des paramètre pour la transiton selon la syntaxe suivante (même structure que pour une réponse json) :
 * <transitionProperties addCurrentTransitionParamsRegexp="..."> <!-- addCurrentTransitionParamsRegexp optionnel permettant de filter les params de la transition en cours (a eviter au maximum)  --> 
 *   {
 *     nomDuParam:{...},
 *     nomAutreParam3:"param simple string"
 *   }
 * </transitionProperties>
 */

public class CallTransitionAction extends LcActionBase {

  static public final String ATT_SVC_LIFECYCLE = "lifeCycleSvc";

  static public final String ATT_TRANSITION = "transition";

  static public final String ATT_SVC_CONTINUEIFAILED = "continueIfFailed";

  static public final String TAG_TRANSITIONPROPERTIES = "transitionProperties";

  /**
   * Si l'attribut est renseigné, les params de la transition courante sont ajouté aux paramètres de la transition à executer.
   * La valeur de l'attribut est une expression régulière permettant de filtrer certains params sur leurs noms. 
   * 
   * ATTENTION, les valeurs des params ne sont pas reclonées : elles sont partagées entre la
   * transition courante et la transition à executer. Si des params sont modifiés, mieux vaut
   * les recloner en amont avant de déclencher la transition suivante.
   */
  static public final String ATT_ADDCURRENTPARAMSREGEXP = "addCurrentTransitionParamsRegexp";

  protected String fLifeCycleSvcCd = "lifeCycle";

  protected String fTransition = null;

  /**
   * Si true, l'échec de l'action est publié en log et ignoré.
   * Sinon, l'exception est relancée.
   */
  protected boolean fContinueIfFailed = true;

  /**
   * Si pas null, les paramètres de la transitions de départ vont venir compléter la transition arrivée.
   */
  protected Pattern fAddCurrentTransitionParamsRegexp = null;

  private Map<String, Object> fParamsTargetXon;

  /**
   * Runs transition fTransition on the same item through a new dialog of the lifecycle service
   * fLifeCycleSvcCd. It always returns true: on failure the wrapped exception is thrown when
   * fContinueIfFailed is false, and only published otherwise.
   */
  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {
      IHWorkspace vWsp = (IHWorkspace) vRootSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      WspSvcLifeCycle vSvc = (WspSvcLifeCycle) vWsp.getService(fLifeCycleSvcCd);
      if(vSvc == null) throw LogMgr.newException("LifeCycle Svc %s is unknown.", fLifeCycleSvcCd);

      // On recupere les paramètre de la transition
      Map<String, Object> vTransitionParams = new HashMap<String, Object>();
      // The order sets precedence. The static XON params go in first, then the matching params of
      // the current transition, which overwrite any XON value with the same key.
      if(fParamsTargetXon != null) vTransitionParams.putAll(fParamsTargetXon);

      // Ajout des params de la transition courante, issus de l'éventuel context lifecycle
      ContextLcTransition vCtx = (ContextLcTransition) pDialog.getContext().getAdapted(ContextLcTransition.class);
      Map<String, Object> vCurrentTransitionParams = (vCtx != null) ? vCtx.getTransitionParams() : null;
      if(fAddCurrentTransitionParamsRegexp != null && vCurrentTransitionParams != null) {
        for(Map.Entry<String, Object> vEntry : vCurrentTransitionParams.entrySet()) {
          // matches() needs the whole name to match, not a substring: the regexp "foo" keeps "foo"
          // but not "fooBar". Values are shared with the current transition, not cloned.
          if(fAddCurrentTransitionParamsRegexp.matcher(vEntry.getKey()).matches()) vTransitionParams.put(vEntry.getKey(), vEntry.getValue());
        }
      }

      // The new context is built on the current dialog's context and gets the params. It is
      // attached to the new dialog before getTransition, which receives that dialog.
      ContextLcTransition vContext = new ContextLcTransition(pDialog.getContext());
      vContext.setTransitionParams(vTransitionParams);

      // On crée le dialog et on y associe le context
      IDialog vTransitionDialog = vSvc.newDialog();
      vTransitionDialog.setContext(vContext);

      ILcTransition vTransition = vSvc.getLifeCycle().getTransition(vRootSrcNode, fTransition, vTransitionDialog);
      // The error message carries the current lifecycle state and the item signature. The
      // signature is null when the item has no item def.
      if(vTransition == null) {
        String vState = SrcFeatureLifeCycle.getLcState(vRootSrcNode);
        IItemDef vItemDef = (IItemDef) vRootSrcNode.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE);
        String vSgn = (vItemDef == null) ? null : vItemDef.getSignature();
        throw LogMgr.newException("Life cycle transition '%s' not found for '%s'. Current state : '%s'. Item signature: '%s'.", fTransition,
            vRootSrcNode.getSrcUri(), vState, vSgn);
      }
      vTransition.executeTransition(vRootSrcNode, vTransitionDialog);
    } catch(Exception e) {
      // The wrap adds the source uri, so it appears in the message whether the exception is thrown
      // or published.
      RuntimeException vE = LogMgr.wrapMessage(e, "Fail to call transition for refUri : %s", vRootSrcNode.getSrcUri());
      if(!fContinueIfFailed) throw vE;
      LogMgr.publishException(vE);
    }
    return true;
  }


  /**
   * lifeCycleSvc keeps the default "lifeCycle" when it is absent. transition has no default and
   * stays null.
   */
  @Override
  public void initFromXml(final IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    fContinueIfFailed = Options.isTrue(pAttributes.getValue(ATT_SVC_CONTINUEIFAILED));
    fTransition = pAttributes.getValue(ATT_TRANSITION);
    if(pAttributes.getValue(ATT_SVC_LIFECYCLE) != null) fLifeCycleSvcCd = pAttributes.getValue(ATT_SVC_LIFECYCLE);

    // On recupere les données xon qui seront envoyée à la transition
    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // If transitionProperties appears more than once, the later one replaces the XON params.
        // The regexp is replaced only when the later element declares it.
        if(pLocalName == TAG_TRANSITIONPROPERTIES) {
          String vRegExp = pAttributes.getValue(ATT_ADDCURRENTPARAMSREGEXP);
          if(vRegExp != null) fAddCurrentTransitionParamsRegexp = Pattern.compile(vRegExp);
          // The XON handler takes over the reader for this element's children. The body must be an
          // object, because the result is cast to a map.
          XonParser.XonSaxHandler vXon = new XonParser.XonSaxHandler().startObject(null);
          vXon.initSaxHandlerForChildren(this.fXMLReader);
          fParamsTargetXon = (Map<String, Object>) vXon.getLoadedObject();
        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
