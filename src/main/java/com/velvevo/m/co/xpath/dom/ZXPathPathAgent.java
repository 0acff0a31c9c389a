/*
 * Resolves its single argument to an agent through wGetRefAgent and returns that agent's path as
 * an XPath string. It returns the shared empty string when no agent is resolved. checkNumberArgs
 * and setArg both allow exactly one argument, stored at index 0.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * PathAgent(agent) : retourner le chemin de l'agent en argument, ou une chaîne vide si l'agent n'est pas trouvé.
 */
public class ZXPathPathAgent extends ZXPath {

   protected Expression fArgAgent = null;

   private static final long serialVersionUID = -1654951916798667605L;

   public boolean canTraverseOutsideSubtree() {
      return fArgAgent.canTraverseOutsideSubtree();
   }

   public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
      if (argNum != 1)
         throw new WrongNumberArgsException("1");
   }

   public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
      if (0 == argNum) {
         fArgAgent = arg;
      } else {
         throw new WrongNumberArgsException("1");
      }
   }

   public XObject xExecute(XPathContext xctxt) throws Exception {
      // The argument is evaluated once, and wGetRefAgent turns its value into an agent reference,
      // which may be null.
      IWAgent agent = wGetRefAgent(xctxt,fArgAgent.execute(xctxt));
      if (agent!=null){
         return new XString(agent.hGetAgentPath());
      } else {
         // A null agent yields XString.EMPTYSTRING instead of an error, so callers cannot tell "no
         // agent" from an agent whose path is empty.
         return XString.EMPTYSTRING;
      }
   }
}
