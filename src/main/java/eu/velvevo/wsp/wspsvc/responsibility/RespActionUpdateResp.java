package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * 
 * Classe permettant d'ajouter et de supprimer une responsabilité à un groupe d'utilisateurs. 
 * Cette classe permet d'ajouter ou de supprimer des utilisateur sur une responsabilité. Elle peut aussi permettre de 
 * changer le validateur ou l'auteur d'une ressource.
 */
public class RespActionUpdateResp implements IRespAction
{
  
   protected String fResp;
   
   protected String[] fUsersToAdd;
   
   protected String[] fUsersToRemove;
   
   protected boolean fAddCurrentUser = false;
   
   protected boolean fRemoveCurrentUser = false;

   public RespActionUpdateResp (String pResp, String[] pUsersToAdd, String[] pUsersToRemove)
   {
      fResp = pResp;
      fUsersToAdd = pUsersToAdd;
      fUsersToRemove = pUsersToRemove;
   }
   
   public RespActionUpdateResp (String pResp, String[] pUsersToAdd, String[] pUsersToRemove, boolean pAddCurrentUser , boolean pRemoveCurrentUser)
   {
      fResp = pResp;
      fUsersToAdd = pUsersToAdd;
      fUsersToRemove = pUsersToRemove;
      fAddCurrentUser = pAddCurrentUser;
      fRemoveCurrentUser = pRemoveCurrentUser;
   }
   public RespActionUpdateResp ()
   {
   }
   

   @Override
   public void updateResp(ISrcContent pSrcNode, IDialog pDialog) throws Exception
   {
      IRespAspect vRespAspect = (IRespAspect) pSrcNode.getAspect(IRespAspect.TYPE);
      
      
      if ((vRespAspect != null) && (fResp != null))
      {
         //On récupère la liste des utilisateurs impliquées
         Collection<IInvolvedUser> vList = vRespAspect.getInvolvedUsers();
         
        //On récupère la liste des utilisateur à ajouter 
        List<String> vUsersToCreate = new ArrayList<String>();
        // Accounts start as candidates for creation and are dropped below once an existing
        // involved user already matches them.
        if (fUsersToAdd != null) vUsersToCreate.addAll(Arrays.asList(fUsersToAdd));

        
        //On regarde si l'on a besoin de créer l'utilisatuer courant
        if(fAddCurrentUser)
        {
           // The current account is added only to the creation list, not to the set of existing
           // users checked below, so it is always passed to updateInvolvedUser.
           vUsersToCreate.add(pDialog.getContextUser().getAccount());
        }
        
        
         //On itère sur les utilisateurs impliquées
         for (IInvolvedUser vInvolvedUser : vList)
         {
            String[] vResps = vInvolvedUser.getUserResponsibilities();
          
            //On récupère la liste des utilisateurs impliquées à ajouter à cette responsabilité       
            HashSet<String> vUsersToAdd = new HashSet<String>();
            
            if (fUsersToAdd != null)
            {
               for (int ii = 0; ii < fUsersToAdd.length; ii++)
               {
                  vUsersToAdd.add(fUsersToAdd[ii]);
               }
            }
            
            
            //On supprimer les utilisateurs si ils sont déjà présent
            if (!vUsersToAdd.isEmpty())
            {
               // Matches the involved account against the configured additions; the set is rebuilt
               // for each user from the same fUsersToAdd.
               int vOffsetUser = ArrayUtils.indexOf(vUsersToAdd.toArray(), vInvolvedUser.getInvolvedAccount());            
               if (vOffsetUser >= 0)
               {
                  // Inserts fResp at the start of the array only if the user does not hold it yet,
                  // so repeated runs add no duplicate.
                  if (ArrayUtils.indexOf(vResps, fResp) < 0) vInvolvedUser.setUserResponsibilities(ArrayUtils.splice(vResps, 0, 0, new String[] { fResp }));        
                  // Removes one occurrence; if an account was listed twice in adds, the other copy
                  // still reaches the creation step.
                  vUsersToCreate.remove(vInvolvedUser.getInvolvedAccount());
               }
            }            
            //On regarde si l'utilisateur courant doit être dénhancé
            List<String> vUsersToRemove = new ArrayList<String>();
            if (fUsersToRemove != null) vUsersToRemove.addAll(Arrays.asList(fUsersToRemove));
            if(fRemoveCurrentUser)
            {
               vUsersToRemove.add(pDialog.getContextUser().getAccount());
            }            

            //On supprime les utilisateurs
            if ((vUsersToRemove != null) && (ArrayUtils.indexOf(vUsersToRemove.toArray(), vInvolvedUser.getInvolvedAccount()) >= 0))
            {
               int vOffsetResp = ArrayUtils.indexOf(vResps, fResp);
               // Splices from the array read before any addition, which drops a fResp inserted
               // just above for this user.
               if (vOffsetResp >= 0) vInvolvedUser.setUserResponsibilities(ArrayUtils.splice(vResps, vOffsetResp, 1, new String[0]));
            }
         }
         //On crée ici les utilisateurs si besoin
         if (vUsersToCreate != null)
         {
           String[] vResps = null;
           for (String vAccount : vUsersToCreate)
           {
              // Null entries, such as a context user without an account, are skipped.
              if (vAccount != null)
              {
                 if (vResps == null) vResps = new String[] { fResp };
                 // Every remaining account gets exactly fResp; an unknown account throws and stops
                 // the remaining creations.
                 vRespAspect.updateInvolvedUser(RespActionUpdateUser.findUser(pDialog.getUniverse(), vAccount), vResps, null);
              }
           }
            
         }
     }
   }
   
   
   

   @Override
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes)
   {
      fResp = pAttributes.getValue("resp");
      fUsersToAdd = ObjectConverter.getStringList(pAttributes.getValue("adds"));
      fAddCurrentUser = Options.isTrue(pAttributes.getValue("addCurrentAccount"));
      
      // A missing attribute gives a null or empty list; both are handled as nothing to add or
      // remove.
      fUsersToRemove = ObjectConverter.getStringList(pAttributes.getValue("removes"));
      fRemoveCurrentUser = Options.isTrue(pAttributes.getValue("removeCurrentAccount"));
   }
}
