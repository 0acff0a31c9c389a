/*
 * XPath extension function that gives the meta code of a target. When the argument is absent or a
 * node-set, it takes the first node, or the context node when there is no argument; for an element
 * it returns that node's ID followed by _meta. Otherwise the argument's string value names a main
 * agent, and the result of that agent's codeMeta associate is returned. When neither path yields a
 * value, XOBJECT_NULL is returned.
 */
package com.velvevo.m.ge.xpath.dom.builder;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.agent.IWAgentAvecResultat;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.co.xpath.dom.ZXPathIdNode;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import org.w3c.dom.Node;

public class ZXPathGotoMeta extends ZXPath {

  protected Expression fArg = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // With no argument only the context node is used, so the function can leave the subtree only
    // through its argument.
    return fArg != null && fArg.canTraverseOutsideSubtree();
  }

  @Override
  public void checkNumberArgs(final int pArgNum) throws WrongNumberArgsException {
    // Zero or one argument is accepted.
    if (pArgNum > 1)
      throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public void setArg(final Expression pArg, final int pNum) throws WrongNumberArgsException {
    if (0 == pNum)
      fArg = pArg;
    else
      throw new WrongNumberArgsException("0 or 1");
  }

  @Override
  public XObject xExecute(final XPathContext execContext) throws Exception {
    XObject codeModel = (fArg != null) ? fArg.execute(execContext) : null;
    IWAgent agent = wGetAgentFromCtx(execContext);
    if (codeModel == null || codeModel.getType() == XObject.CLASS_NODESET) {
      // Only the first node of the set is used; further nodes are ignored.
      Node target = (codeModel != null) ? codeModel.nodeset().nextNode() : execContext.getCurrentNode();
      if (target != null && target.getNodeType() == Node.ELEMENT_NODE) {
        String idTarget = ZXPathIdNode.xGetId(target, agent.hGetComposant().hGetDocSource(), agent.hGetComposant().hGetUnivers(), agent);
        // Example: an element whose ID is p3 gives p3_meta.
        return new XString(idTarget.concat("_meta"));
      }
    }
    // Reached for non-node-set arguments, and for node-sets whose first node is missing or not an
    // element; the argument's string value is then taken as the agent code.
    if (codeModel != null) {
      IWAgent target = agent.hGetInstance().hGetAgentPrinc(codeModel.str());
      if (target != null) {
        target = target.hGetAgentAssoc("codeMeta");
        if (target != null && target instanceof IWAgentAvecResultat) {
          // The result is wrapped without a length check, so an empty value comes back as a string
          // rather than as XOBJECT_NULL.
          return new XString(((IWAgentAvecResultat)target).hGetResultat(wGetDialogFromCtx(execContext), null).hGetValue());
        }
      }
    }
    return XOBJECT_NULL;
  }
}
