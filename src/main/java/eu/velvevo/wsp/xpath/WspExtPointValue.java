/*
 * Reads the value of a workspace extension point by its code, either as a preference ("pref", the
 * default) or as a list returned as a map ("list"). The workspace comes from the optional third
 * argument, which may be a source node or a workspace, or else from the source of the current
 * principal agent. A missing workspace, extension points or code gives the null XPath object.
 */
package eu.velvevo.wsp.xpath;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.extpoints.ExtPoints;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.wsp.item.IWspSrc;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

public class WspExtPointValue extends ZXPath {

  /**
   * Constant names double as the accepted type strings, since valueOf needs an exact match; any
   * other string throws IllegalArgumentException.
   */
  protected enum EExtpointsTypes {
    pref, list
  }

  protected Expression fCode = null;

  protected Expression fType = null;
  
  protected Expression fWspContext = null;
  
  @Override
  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    // Accepts 1 to 3 arguments: code, type, workspace context.
    if ((pArgNum <= 3) && (pArgNum != 0)) {
    } else {
      throw new WrongNumberArgsException("1 or 2 or 3");
    }
  }

  @Override
  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fCode = pArg;
    } else if (1 == pArgNum) {
      fType = pArg;
    } else if (2 == pArgNum) {
      fWspContext = pArg;
    } else {
      throw new WrongNumberArgsException("1 or 2 or 3");
    }
  }
  
  @Override
  public XObject xExecute(XPathContext pCtx) throws Exception {
    IHWorkspace vWsp = null;
    
    Object vWspContext = fWspContext != null ? fWspContext.execute(pCtx).object() : null;
    // A context value that is neither a source node nor a workspace leaves vWsp null, giving the
    // null result.
    if(vWspContext != null) {
      if(vWspContext instanceof ISrcNode) {
        vWsp = (IHWorkspace) ((ISrcNode) vWspContext).getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      } else if (vWspContext instanceof IHWorkspace){
        vWsp = (IHWorkspace) vWspContext;
      }
    } else { 
      // Without a context argument, the workspace aspect is taken from the principal agent's
      // source, not from the current agent's.
      IAgent vAgent = ((IAgent) wGetAgentFromCtx(pCtx)).getAgtPrinc();
      vWsp = (IHWorkspace) vAgent.getSrc().getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    }
    ExtPoints vExtPoints = vWsp != null ? vWsp.getExtPoints() : null;
    if (vExtPoints != null) {
      String vEpCode = fCode != null ? fCode.execute(pCtx).str() : null;
      // An empty code string is treated like a missing one and returns the null object.
      if (vEpCode != null && !vEpCode.isEmpty()) {
        EExtpointsTypes vType = fType != null ? EExtpointsTypes.valueOf(fType.execute(pCtx).str()) : EExtpointsTypes.pref;
        if (EExtpointsTypes.pref.equals(vType)) {
          // A null default is passed, so a preference that is not set gives whatever
          // XObject.create builds from null.
          return XObject.create(vExtPoints.getPref(vEpCode, null));
        } else {
          return XObject.create(vExtPoints.getListAsMap(vEpCode));
        }
      }
    }
    return XOBJECT_NULL;
  }

  @Override
  public void serialize(StringBuilder pOut) {
    pOut.append("wspExtPointValue(");
    fCode.serialize(pOut);
    if (fType != null) {
      pOut.append(",");
      fType.serialize(pOut);
    }
    if (fWspContext != null) {
      pOut.append(",");
      fWspContext.serialize(pOut);
    }
    pOut.append(")");
  }
}
