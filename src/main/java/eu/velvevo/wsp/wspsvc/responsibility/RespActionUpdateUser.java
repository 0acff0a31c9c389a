/*
 * Adds and removes responsibility codes on one user of a source. The target is a fixed account, or
 * the dialog's context user when no account is set and the current-user flag is on. Both code
 * lists go to the responsibility aspect in a single updateResp call. findUser is the shared lookup
 * that the other actions also call to turn an account into a user.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.fw.log.LogMgr;
import com.velvevo.m.co.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import org.xml.sax.Attributes;

public class RespActionUpdateUser implements IRespAction
{
   protected String fUser;

   /**
    * Applique la mise à jour à l'utilisateur courant
    */
   protected boolean fCurrentUser;

   /**
    *  Responsabilités à ajouter à un utilisateur
    */
   protected String[] fRespsToAdd;

   /**
    * Responsabilités à supprimer d'un utilisateur
    */
   protected String[] fRespsToRemove;

   
   /**
    * Resolves an account through the universe's user manager. A null result becomes an exception,
    * and any failure is rethrown as an unchecked wrapped exception whose message names the
    * account, so callers need not declare it.
    */
   public static IUser findUser(IUniverse pUniverse, String pAccount)
   {
      try
      {
         IUser vUser = pUniverse.getUserMgr().getUser(pAccount);
         if (vUser == null) throw new ScException("User not found.");
         return vUser;
      }
      catch (Exception e)
      {
         throw TunneledException.wrap(LogMgr.addMessage(e, "Unable to find user '" + pAccount + "'."));
      }
   }
  

   public RespActionUpdateUser(String pUser, String[] pRespsToAdd, String[] pRespsToRemove)
   {
      fUser = pUser;
      fCurrentUser = false;
      fRespsToAdd = pRespsToAdd;
      fRespsToRemove = pRespsToRemove;
   }

   /**
    * Leaves fUser null so updateResp falls through to the current-user branch.
    */
   public RespActionUpdateUser(boolean pCurrentUser, String[] pRespsToAdd, String[] pRespsToRemove)
   {
      fUser = null;
      fCurrentUser = pCurrentUser;
      fRespsToAdd = pRespsToAdd;
      fRespsToRemove = pRespsToRemove;
   }
   
   public RespActionUpdateUser ()
   {
   }
   

   @Override
   public void updateResp(ISrcContent pSrcNode, IDialog pDialog) throws Exception
   {
      IRespAspect vRespAspect = (IRespAspect) pSrcNode.getAspect(IRespAspect.TYPE);
      if (vRespAspect != null)
      {
         // An explicit account takes priority over the current-user flag; with neither set, the
         // source is left unchanged.
         if (fUser != null)
         {
            vRespAspect.updateInvolvedUser(findUser(pDialog.getUniverse(), fUser), fRespsToAdd, fRespsToRemove);
         }
         else if (fCurrentUser)
         {
            vRespAspect.updateInvolvedUser(findUser(pDialog.getUniverse(), pDialog.getContextUser().getAccount()), fRespsToAdd, fRespsToRemove);
         }
      }
   }

   @Override
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes)
   {
      // The account is read from the 'account' attribute.
      fUser = pAttributes.getValue("account");
      fCurrentUser = Options.isTrue(pAttributes.getValue("currentAccount"));
      fRespsToAdd = ObjectConverter.getStringList(pAttributes.getValue("adds"));
      fRespsToRemove = ObjectConverter.getStringList(pAttributes.getValue("removes"));

   }
}
