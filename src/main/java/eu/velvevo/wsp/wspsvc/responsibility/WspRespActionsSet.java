/*
 * A rule that bundles responsibility actions with the preconditions that gate them.
 * matchPreconditions runs each configured filter in turn: item roles, workspace permissions, item
 * type, and responsibilities that must still be empty. Any filter left null passes. executeActions
 * runs the actions in insertion order inside one field-update batch and cancels the batch on
 * failure. The protected add methods create their lists on first use, and addTriggerOnEvent
 * decides whether the rule fires on content update.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.lifecycle.ILcAction;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Règle de mise à jour des responsabilités : ajouter ou supprimer un validateur ou un auteur.
 */
public class WspRespActionsSet 
{
   // La règle est déclenchée sur modification du contenu de l'item
   public static final String TRIGGER_ON_UPDATE = "triggerOnUpdate";

   /**
    * Run by executeActions in list order; the list stays null until addAction is first called.
    */
   protected List<IRespAction> fActions;

   protected List<String> fRestrictTypes; // <type, [type]> (IItemType)

   // RolesSet si l'un des roles est contenu dans les roles de l'utilisateur au
   // moment de l'exécution
   protected List<String> fRestrictCurrentUserRoles;

   // Resps si l'une des resps n'a pas d'utilisateur sur l'item au moment de l'exécution
   protected List<String> fRestrictRespIfEmpty;

   // Perms si l'une des perms est contenue dans les perms de l'utilisateur courant
   protected List<String> fRestrictCurrentUserPerms;
   
   // actions à exécuter préalablement à la mise à jour des données.
   protected List<ILcAction> fPreActions; 

   protected boolean fAddCurrentUser = false;

   protected String[] fExcludeAccounts;

   protected String[] fExcludeMembersOfGroups;
   
   protected String[] fAddAccounts;
   
   protected boolean fTriggerOnUpdate;
  

   /**
    * Vérifie si les préconditions de cette règle sont remplies
    */
   public boolean matchPreconditions(IWspSrc pItem, IDialog pDialog)
   {
      try
      {
         // Roles filter, as an OR: with listed roles [a, b] and item roles {b}, the loop stops at
         // b and passes. An item with no roles fails at once.
         if (fRestrictCurrentUserRoles != null && !fRestrictCurrentUserRoles.isEmpty())
         {
            RolesSet vItemRoles = SrcFeatureRoles.getRoles(pItem);
            if (vItemRoles == null || vItemRoles.isEmpty())
            {
                return false;
            }
            boolean vMatch = false;
            for (String vRole : fRestrictCurrentUserRoles)
            {
               if (vItemRoles.contains(vRole))
               {
                  vMatch = true;
                  break;
               }
            }
            if (!vMatch) return false;
         }
         // Permission filter, also an OR: it passes on the first listed code the workspace grants
         // for this item. A code unknown to the permission manager raises an exception, but only
         // when it is reached before a granted one.
         if (fRestrictCurrentUserPerms != null && !fRestrictCurrentUserPerms.isEmpty())
         {
            IHWorkspace vWsp = pItem.getWorkspace();
            boolean vMathOrPerm = false;
            for (String vPermCd : fRestrictCurrentUserPerms)
            {
               IPermission vPerm = vWsp.getPermissionMgr().getIfExist(vPermCd);
               if (vPerm == null)
               {
                  throw LogMgr.newException("Permission '%s' not found on wsp %s", vPermCd, vWsp.hGetCodeWorkspace());
               }
               if (pItem.getWorkspace().hasPermission(vPerm, pItem))
               {
                  vMathOrPerm = true;
                  break;
               }
            }
            if (!vMathOrPerm) return false;
         }
 
         // Type filter: an item without an item type fails. Unlike the other lists, a non-null
         // empty list here rejects every item, because contains is never true.
         if (fRestrictTypes != null)
         {
            IItemType vItemType = (IItemType) pItem.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
            if (vItemType == null || !fRestrictTypes.contains(vItemType.getCodeType()))
            {
               return false;
            }
         }

         // La condition échoue dès qu'une des responsabilités a déjà des utilisateurs sur l'item.

         if (fRestrictRespIfEmpty != null && !fRestrictRespIfEmpty.isEmpty())
         {
            for (String vResp : fRestrictRespIfEmpty)
            {
               // The aspect is fetched again for each code, and a missing aspect lets that code
               // count as empty.
               IRespAspect vRespAspect = (IRespAspect) pItem.getAspect(IRespAspect.TYPE);

               if (vRespAspect != null)
               {
                  Collection<String> vUsers = SrcFeatureResponsibility.getUsersForResp(pItem, vResp);
                  if (vUsers != null && !vUsers.isEmpty())
                  {
                     return false;
                  }
               }

            }
         }

         return true;
      }
      catch (Exception e)
      {
         // Checked exceptions, including the unknown-permission one, leave as unchecked wrapped
         // exceptions, so the method declares none.
         throw TunneledException.wrap(e);
      }

   }

   /**
    * Execute cette règle (execute le traitement en lui même)
    */
   public void executeActions(IWspSrc pItem, IDialog pDialog) throws Exception
   {
      IFieldsUpdaterAspect vUpdater = (IFieldsUpdaterAspect) pItem.getAspect(IFieldsUpdaterAspect.TYPE);

      // An updater that already has updates pending is dropped, so this call does not start, end
      // or cancel a batch opened elsewhere; the actions then run inside that outer batch.
      if (vUpdater != null && vUpdater.isUpdatesPending()) vUpdater = null;
      try
      {
         if (vUpdater != null) vUpdater.startUpdateFields();


         // Actions run only when the item has a responsibility aspect, and each action reads that
         // aspect again itself.
         IRespAspect vRespAspect = (IRespAspect) pItem.getAspect(IRespAspect.TYPE);
         
         if ((vRespAspect != null) && (fActions != null) && (!fActions.isEmpty()))
         {
            Iterator vIterator = fActions.iterator();
            while (vIterator.hasNext())
            {
               
               IRespAction vRespAction = (IRespAction) vIterator.next();
               
               vRespAction.updateResp(pItem, pDialog);
            }
         }
         if (vUpdater != null) vUpdater.endUpdateFields();
      }
      catch (Exception e)
      {
         // On any failure the batch this call opened is cancelled, then the error is rethrown,
         // wrapped, with the item's URI.
         if (vUpdater != null) vUpdater.cancelUpdateFields();
         throw TunneledException.wrap(LogMgr.addMessage(e, "executeRule failed for : " + (pItem.getSrcUri())));
      }

   }

   public boolean isTriggerOnUpdate()
   {
      return fTriggerOnUpdate;
   }

   protected void addTriggerOnEvent(String pKeyEvent)
   {
      // Empty or unrecognised keys are ignored; only triggerOnUpdate has an effect, and nothing
      // here clears the flag.
      if (pKeyEvent == null || pKeyEvent.length() == 0) return;
      if (pKeyEvent.equals(TRIGGER_ON_UPDATE)) fTriggerOnUpdate = true;
   }

   protected void addRestrictIfEmpty(String pValue)
   {
      if (fRestrictRespIfEmpty == null)
      {
         fRestrictRespIfEmpty = new ArrayList<String>();
      }      
      fRestrictRespIfEmpty.add(pValue);
   }

   protected void addRestrictCurrentUserRole(String pRole)
   {
      if (fRestrictCurrentUserRoles == null)
      {
         fRestrictCurrentUserRoles = new ArrayList<String>();
      }
      fRestrictCurrentUserRoles.add(pRole);
   }

   protected void addRestrictType(String pItemType)
   {
      if (fRestrictTypes == null) fRestrictTypes = new ArrayList<String>();
      fRestrictTypes.add(pItemType);
   }

   /**
    * A null list throws from addAll; the codes are appended after any already added.
    */
   protected void addRestrictTypes(List<String> pItemTypes)
   {
      if (fRestrictTypes == null) fRestrictTypes = new ArrayList<String>();
      fRestrictTypes.addAll(pItemTypes);
   }

   protected void addRestrictCurrentUserPerm(String pPermName)
   {
      if (fRestrictCurrentUserPerms == null)
      {
         fRestrictCurrentUserPerms = new ArrayList<String>();
      }
      fRestrictCurrentUserPerms.add(pPermName);
   }

   
   protected void addAction(IRespAction pAction)
   {
      if (fActions == null)
      {
         fActions = new ArrayList<IRespAction>();
      }
      fActions.add(pAction);
   }
   
   
   
}
