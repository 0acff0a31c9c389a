/*
 * A workspace service that holds responsibility checks and action rules. initAndLinkSvcs registers
 * it as an update-item hook only if some rule fires on update. On each content update of an item
 * that has a responsibility aspect, every triggered rule that matches runs in a fresh dialog bound
 * to the thread user and the universe. While it runs, the repository is forced to the thread's
 * client id. getSrcRespStatus reports Error on the first failing check.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.bdp.context.ClientId;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.IRespAspect;

import com.velvevo.m.co.user.ThreadUser;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.HashSet;

/**
 * Ce service permet de créer des règles hooks sur l'évènement update avec des modifications de responsabilités
 *
 */
public class WspSvcResp extends WspSvcBase implements IUpdateItemHook
{
   // Code du service : Responsabilités
   public static final String SVCCODE_responsibilities = "responsibilities";

   protected HashSet<WspResp> fResps = new HashSet<WspResp>();

   /**
    * HashSet iteration order is unspecified, so rules are not run in the order they were added.
    */
   protected HashSet<WspRespActionsSet> fRespActions = new HashSet<WspRespActionsSet>();


   public WspSvcResp(String pSvcCode)
   {
      super(pSvcCode);
   }

   @Override
   public void initAndLinkSvcs()
   {
      // Registration looks only at rules present now, so addRespAction must be called before this.
      boolean vAddUpdateItemHook = false;
      for (WspRespActionsSet vRespRule : fRespActions)
         if (vRespRule.isTriggerOnUpdate()) vAddUpdateItemHook = true;

      if (vAddUpdateItemHook) fWsp.registerHook(IUpdateItemHook.class, this);

   }

   public ISvcDialog newDialog()
   {
     return new WspSvcRespDialog(this);
   };
   
   
   @Override
   public void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin) throws Exception
   {
      if (pOrigin != UpdateOrigin.contentUpdate) return;
      // on n'applique que si l'item a l'aspect responsibility
      if (pItem.getSrcNode().getAspect(IRespAspect.TYPE) == null) return;
      for (WspRespActionsSet vRespRule : fRespActions)
      {
         // The preconditions receive a null dialog; the checks shown do not read it.
         if (vRespRule.isTriggerOnUpdate() && vRespRule.matchPreconditions(pItem.getSrcNode(), null))
         {
            IRepository vRepos = (IRepository) pItem.getWorkspace().hGetRepository();
            try
            {
               ISvcDialog vDialog = newDialog();
               Context vContext = new Context();
               vContext.setContextUser(ThreadUser.getUser());
               vContext.setUniverse(getUniverse());
               vDialog.setContext(vContext);
               vRepos.forceClientId(ClientId.getThreadClient());
               vRespRule.executeActions(pItem.getSrcNode(), vDialog);
            }
            finally
            {
               // Reset in finally so that a failing rule does not leave the client id forced.
               vRepos.forceClientId(null);
            }
         }
      }
   }

   // Statut des responsabilités de la source : Error dès qu'une règle est invalide
   public IRespAspect.SrcRespSt getSrcRespStatus(ISrcNode pSrc) throws Exception
   {
      // A null result from a check counts as valid, so only an explicit FALSE gives Error.
      if (pSrc.getAspect(IRespAspect.TYPE) == null) return IRespAspect.SrcRespSt.undefined;
      for (WspResp vResp : fResps)
      {
         if (vResp.isRespValid(pSrc) == Boolean.FALSE)
         {
            return IRespAspect.SrcRespSt.Error;
         }
      }
      return IRespAspect.SrcRespSt.Ok;
   }

   public void addResp(WspResp pResp)
   {
      fResps.add(pResp);
   }

   public void addRespAction(WspRespActionsSet pSetRespAction)
   {
      fRespActions.add(pSetRespAction);
   }
}
