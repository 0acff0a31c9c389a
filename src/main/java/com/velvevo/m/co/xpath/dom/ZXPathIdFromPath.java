/*
 * Resolves a path argument to a content id through the content manager of the current component's
 * universe. xExecute finds the component from the vAgent variable, or failing that vComp, and
 * passes it with a context object to xGetId, which resolves the path to a URI and then maps that
 * URI to an id.
 */
package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.composant.IWComposant;
import com.velvevo.m.co.univers.IWContenuMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

import eu.velvevo.fw.log.LogMgr;

/**
 * Cette fonction retourne l'id qui correspond à un path src, inline, http ou htmlres
 */
public class ZXPathIdFromPath extends ZXPath {

  protected Expression fArgPath = null;
  
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) {
      fArgPath = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    XObject xid = fArgPath.execute(xctxt);
    String id = null;
    String pathId = xid.str();
    // A null or empty path skips the lookup and returns an empty string.
    if (pathId != null && pathId.length() > 0) {
      IWComposant curComp = null;
      Object curCompCtx = null;
      XObject xAgent = xctxt.getVariable(QNAME_VAGENT);
      // vAgent takes precedence: the agent itself becomes the resolution context and its component
      // supplies the universe; with only vComp set, the component plays both roles.
      if (xAgent != null ){
        IWAgent curAg = (IWAgent) xAgent.object();
        curCompCtx = curAg;
        curComp = curAg.hGetComposant();
      } else{
        XObject xComp = xctxt.getVariable(QNAME_VCOMP);
        // With neither variable set, the function raises an exception instead of returning a
        // value.
        if (xComp != null) {
          curComp = (IWComposant) xComp.object();
          curCompCtx = curComp;
        } else throw LogMgr.newException("Cette fonction XPath doit être utilisée dans un contexte disposant d'un paramètre 'vAgent' ou 'vComp'.");
      }
      id = xGetId(pathId, curComp, curCompCtx);
    }
    return id != null ? new XString(id) : XString.EMPTYSTRING;
  }

  public static String xGetId(String pathId, IWComposant curComp, Object curCompCtx) throws Exception {
    IWContenuMgr contenuMgr = curComp.hGetUnivers().hGetContenuMgr();
    String objId = contenuMgr.hResolveUrl(pathId, curCompCtx);
    return contenuMgr.hGetIdSrcFromUri(objId, curCompCtx);
  }
}
