package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcNode;

import java.util.ArrayList;
import java.util.List;

public class WspResp
{

   // Code de la responsabilité
   protected String respCode;

   
   //règle de validité du tag si diffèrent de 'required'
   protected List<IRespValidRule> fValidRules = null;


   public WspResp(String pCode)
   {
      respCode = pCode;
   }

   public String respCode()
   {
      return respCode;
   }

   /**
    * Without rules a responsibility is always valid; a null rule result is ignored and any FALSE
    * makes it invalid.
    */
   public Boolean isRespValid(ISrcNode pSrc) throws Exception
   {
      if (fValidRules != null)
      {
         for (IRespValidRule vRule : fValidRules)

         {
            //Si null, on continue, la règle n'a pas été interprétée
            if (vRule.isRespValid(pSrc) == Boolean.FALSE) return false;
         }
      }
      return true;
   }

   protected void addValidRule(IRespValidRule pRule)
   {
      if (fValidRules == null) fValidRules = new ArrayList<IRespValidRule>();
      fValidRules.add(pRule);
   }
}
