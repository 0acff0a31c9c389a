package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.univers.IWContenuMgr;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

import java.util.Vector;

/**
 * Maps a resource path to its source id through the universe's content manager.
 */
public class ZXPathIdFromPath extends ZXPath {

  Expression fArgPath = null;

  /**
   * Returns true if the argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    return fArgPath.canTraverseOutsideSubtree();
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) throw new WrongNumberArgsException("1");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    fArgPath.fixupVariables(varNames, globalsSize);
  }

  /**
   * For argument 0 : path of the resource
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) fArgPath = arg;
    else
      throw new WrongNumberArgsException("1");
  }

  /**
   * Returns the source id of the resource at a path.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    String path = fArgPath.execute(xctxt).str();
    String idSrc = null;
    // An empty path returns an empty string without touching the agent or content manager.
    if (path != null && path.length() > 0) {
      IWAgent agent = wGetAgentFromCtx(xctxt);
      IWContenuMgr contenuMgr = agent.hGetInstance().hGetPrescription().hGetUnivers().hGetContenuMgr();
      // The path is first resolved relative to the context agent, then turned into a source id.
      idSrc = contenuMgr.hGetIdSrcFromUri(contenuMgr.hResolveUrl(path, agent), agent);
    }
    // An unknown resource gives an empty string, never null.
    return idSrc != null ? new XString(idSrc) : XString.EMPTYSTRING;
  }

  private static final long serialVersionUID = 8199838956314477071L;

}
