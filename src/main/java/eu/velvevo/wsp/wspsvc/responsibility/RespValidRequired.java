/*
 * Checks that a responsibility has at least one user on a source. When a signature pattern is set,
 * the check only applies to items that have an item type and whose signature type matches it.
 * Otherwise it returns null, which WspResp skips rather than counting as a failure. The users come
 * from SrcFeatureResponsibility, and a null or empty collection yields false.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.responsibility.SrcFeatureResponsibility;

import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.Collection;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class RespValidRequired implements IRespValidRule
{
   protected String fResp;
   protected Pattern fRegexpSgn = null;


   public RespValidRequired(String pResp, Pattern pRegexpSgn)
   {
      fResp = pResp;
      fRegexpSgn = pRegexpSgn;
   }
   
   public RespValidRequired(String pResp)
   {
      fResp = pResp;
   }
   
   @Override
   public Boolean isRespValid(ISrcNode pSrc) throws Exception
   {
      if (fRegexpSgn != null)
      {
         IItemType vItemType = (IItemType) pSrc.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE);
         if (vItemType == null) return null;
         String vSgn = vItemType.getSignatureType();
         // A null signature type skips the match, so the requirement still applies to that item.
         if ((vSgn != null) && !fRegexpSgn.matcher(vSgn).matches()) return null;
     }
          
      Collection vUsers = SrcFeatureResponsibility.getUsersForResp(pSrc,fResp);
      if ( (vUsers != null) && !vUsers.isEmpty())
      {
         return true;
      } 

      return false;
   }

   @Override
   public void initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes)
   {
      fRegexpSgn = Pattern.compile(pAttributes.getValue("regexpSgn"));
   }

}
