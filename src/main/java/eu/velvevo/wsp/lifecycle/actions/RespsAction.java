package eu.velvevo.wsp.lifecycle.actions;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.fw.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.fw.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.LcActionBase;
import eu.velvevo.wsp.wspsvc.responsibility.IRespAction;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionReplaceSingleResp;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionUpdateResp;
import eu.velvevo.wsp.wspsvc.responsibility.RespActionUpdateUser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/*
 * Ajoute ou enlève des droits de responsabilité à des users pour l'item concerné.
 * 
 * Parametres du service :
 *   - continueIfFailed       valeur retournée par l'action en cas d'échec (l'erreur est publiée dans tous les cas).
 *   
 * Divers tags xml déterminent les actions à executer sur l'item via la resp :
 * 
 * <onAccount account="///login11|///login2" addResps="respKey1|&respKey2" remResps="respKey1|&respKey2"/>
 * - account le compte dont on modifie les resps.
 * - addResp et remResp sont des listes de resp à ajouter ou supprimer
 * => transition exemple : remove changeant, et old publi ajouté en reviewer.
 * <onAccount account="///login11|///login2" addResps="&respreviewer" remResps="&respchangeant"/>
 * 
 * <onCurrentUser addResps="respKey1|&respKey2" remResps="respKey1|&respKey2"/>
 * => pour ajouter ou enlever les reponsabilités à l'item pour le user courant.
 * 
 * <onResp resp="respKey1" singleUser="///login"/>
 * Pour restreindre à une unique responsabilité sur un compte.
 * 
 * <onResp resp="respKey1" singleCurrentUser="true"/>
 * Pour restreindre à une unique responsabilité du user courant sur l'item
 * 
 * <onResp resp="respKey1" addAccounts="///login2|///login3" remAccounts="///login1" addCurrentUser="true" remCurrentUser="false"/>
 * => Ajout et enlève des users à la responsabilités. Les propriété addCurrentUser et remCurrentUser permettent, 
 * si à true, de préciser que cette action affecte également le compte du user courant.
 */
public class RespsAction extends LcActionBase {

  static public final String ELT_ON_ACCOUNT = "onAccount";
  static public final String ELT_ON_CURRENT_USER = "onCurrentUser";
  static public final String ELT_ON_RESP = "onResp";

  static final public String ATT_ACCOUNT = "account";
  static final public String ATT_ADDRESPS = "addResps";
  static final public String ATT_REMRESPS = "remResps";

  static final public String ATT_RESP = "resp";
  static final public String ATT_SINGLEUSER = "singleUser";
  static final public String ATT_SINGLE_CURRENT_USER = "singleCurrentUser";
  static final public String ATT_ADD_ACCOUNTS = "addAccounts";
  static final public String ATT_ADD_CURRENT_USER = "addCurrentUser";
  static final public String ATT_REM_ACCOUNTS = "remAccounts";
  static final public String ATT_REM_CURRENT_USER = "remCurrentUser";



  /**
   * Si true, en cas d'echec la transition, l'auteur recoit une remontée d'erreur, mais la suite de l'execution continue
   */
  protected boolean fContinueIfFailed = true;

  /**
   * One entry per onAccount, onCurrentUser or onResp element, run in the order the elements are
   * declared.
   */
  protected List<IRespAction> fParamActions = new ArrayList<IRespAction>();

  /**
   * The first failing action stops the ones after it. Actions that already ran are not undone
   * here.
   */
  @Override
  public boolean execAction(IDialog pDialog) {
    IWspSrc vRootSrcNode = (IWspSrc) pDialog.getVar("itemSrcNode");
    try {
      for(IRespAction vAction : fParamActions) {
        vAction.updateResp(vRootSrcNode, pDialog);
      }
    } catch(Exception e) {
      LogMgr.publishException(e, "Fail to change resp for refUri %s", vRootSrcNode.getSrcUri());
      return fContinueIfFailed;
    }
    return true;
  }


  /**
   * Only continueIfFailed is read at the top level. Each recognised child adds one action, and
   * other children are ignored.
   */
  @Override
  public void initFromXml(final IFragmentSaxHandler pParentHandler, IDataResolver pDataResolver, Attributes pAttributes, Object pOwner) {
    fContinueIfFailed = Options.isTrue(pAttributes.getValue("continueIfFailed"));

    new FragmentSaxHandlerBase(pParentHandler.getContext()) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttrs) throws Exception {
        if(pLocalName == ELT_ON_ACCOUNT) {
          String[] vAdd = ObjectConverter.getStringList(pAttrs.getValue(ATT_ADDRESPS));
          String[] vRemove = ObjectConverter.getStringList(pAttrs.getValue(ATT_REMRESPS));
          // The account attribute is passed as a single string. It is not split here, unlike the
          // resp lists.
          String vUser = pAttrs.getValue(ATT_ACCOUNT);
          fParamActions.add(new RespActionUpdateUser(vUser, vAdd, vRemove));
        } else if(pLocalName == ELT_ON_CURRENT_USER) {
          String[] vAdd = ObjectConverter.getStringList(pAttrs.getValue(ATT_ADDRESPS));
          String[] vRemove = ObjectConverter.getStringList(pAttrs.getValue(ATT_REMRESPS));
          fParamActions.add(new RespActionUpdateUser(true, vAdd, vRemove));
        } else if(pLocalName == ELT_ON_RESP) {
          // singleUser takes priority over singleCurrentUser, which takes priority over the
          // add/remove lists. When one of the first two is set, the other attributes of the
          // element are ignored.
          String vResp = pAttrs.getValue(ATT_RESP);
          String vSingleUser = pAttrs.getValue(ATT_SINGLEUSER);
          boolean vSingleCurrentUser = Options.isTrue(pAttrs.getValue(ATT_SINGLE_CURRENT_USER));
          if(vSingleUser != null) {
            fParamActions.add(new RespActionReplaceSingleResp(vResp, vSingleUser));
          } else if(vSingleCurrentUser) {
            fParamActions.add(new RespActionReplaceSingleResp(vResp, true));
          } else {
            String[] vAdd = ObjectConverter.getStringList(pAttrs.getValue(ATT_ADD_ACCOUNTS));
            String[] vRemove = ObjectConverter.getStringList(pAttrs.getValue(ATT_REM_ACCOUNTS));
            boolean vAddCurrentUser = Options.isTrue(pAttrs.getValue(ATT_ADD_CURRENT_USER));
            boolean vRemoveCurrentUser = Options.isTrue(pAttrs.getValue(ATT_REM_CURRENT_USER));

            // Accounts from the lists and the current-user flags go into the same action, so one
            // element can add and remove users on a single resp.
            fParamActions.add(new RespActionUpdateResp(vResp, vAdd, vRemove, vAddCurrentUser, vRemoveCurrentUser));
          }

        }
        return false;
      }
    }.initSaxHandlerForChildren(pParentHandler.getXMLReader());
  }
}
