/*
 * Hands one responsibility code to a single user on a source. updateResp first strips that code
 * from every involved user who holds it. It then picks an account: the configured one, or the
 * dialog's context user when that account is null or empty and the current-user flag is set. It
 * grants that account the code through the responsibility aspect. Settings come from a constructor
 * or from the resp, code and currentAccount attributes, and nothing happens when the aspect or the
 * code is missing.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import com.velvevo.m.co.user.IUser;
import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;

import java.util.Collection;

import org.xml.sax.Attributes;

/**
 * Cette classe permet de remplacer une responsabilité unique par un autre utilisateur unique.
 * Permet ainsi de changer l'auteur ou le validateur par un autre utilisateur.
 */
public class RespActionReplaceSingleResp implements IRespAction
{
   protected String fNewUser;
   
   protected String fResp;
   
   protected boolean fCurrentUser;
   
   
   public RespActionReplaceSingleResp (String pResp, String pNewUser)
   {
      fResp = pResp;
      fNewUser = pNewUser;
   }
   
   public RespActionReplaceSingleResp (String pResp, boolean pCurrentUser)
   {
      fResp = pResp;
      fCurrentUser = pCurrentUser;
   }
   
   public RespActionReplaceSingleResp ()
   {
   }
   

   @Override
   public void updateResp(ISrcContent pSrcNode, IDialog pDialog) throws Exception
   {
      IRespAspect vRespAspect = (IRespAspect) pSrcNode.getAspect(IRespAspect.TYPE);
      if ((vRespAspect != null) && (fResp != null))
      {
         Collection<IInvolvedUser> vList = vRespAspect.getInvolvedUsers();
        
         for (IInvolvedUser vInvolvedUser : vList)
         {
            String[] vResps = vInvolvedUser.getUserResponsibilities();
            // Only the first match is handled for each user: splice is called at that index with a
            // count of one and an empty insert, and the result is written back.
            int vOffsetIndex = ArrayUtils.indexOf(vResps, fResp);
            if (vOffsetIndex >= 0) vInvolvedUser.setUserResponsibilities(ArrayUtils.splice(vResps, vOffsetIndex, 1, new String[0]));
         }
         
         String vAccount = fNewUser;
         if (((null == vAccount) || vAccount.isEmpty() ) && fCurrentUser)
         {
            //On reprend l'utilisateur courant
            vAccount = pDialog.getContextUser().getAccount();
         }
         
         // With no account resolved, the code is only stripped, so the responsibility ends up with
         // no holder.
         if ((null!= vAccount) && !vAccount.isEmpty())
         {
            // findUser throws an unchecked wrapped exception for an unknown account, and by then
            // the removal loop has already changed the users.
            IUser vUser = RespActionUpdateUser.findUser(pDialog.getUniverse(), vAccount);
            String[] vRespArr = {fResp};
            vRespAspect.updateInvolvedUser(vUser, vRespArr, null);
         }
      
     }
   }
   protected void setUser(String pAccount)
   {
      fNewUser = pAccount;
   }
   
   
   
   @Override
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes)
   {
      fResp = pAttributes.getValue("resp");
      fNewUser = pAttributes.getValue("code");
      fCurrentUser = Options.isTrue(pAttributes.getValue("currentAccount"));

   }
}
