/*
 * An XPath function that gives the destination URI of a source document in a generation context.
 * With one argument, that path is resolved to a URL through the dialog universe's content manager
 * for the current agent. With none, the agent component's source document URI is used. The
 * generator then translates that URL to a destination URI, and null is returned as the empty
 * string.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Cette fonction XPath effectue plusieurs etapes :<br>
 * -->donne un path en entree, renvoi l'uri correspondante<br>
 */
public class ZXPathTranslateSrcPath2DestUri extends ZXPath {
  protected Expression  fArgSrcPath = null;

  private static final long serialVersionUID  = -8529330967233435012L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The argument is optional, so a missing one counts as not traversing outside the subtree.
    return fArgSrcPath != null && fArgSrcPath.canTraverseOutsideSubtree();
  }

  /**
   * Zero or one argument is allowed. Only counts above one are rejected here.
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum > 1)
      throw new WrongNumberArgsException("0 or 1");
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    // The fixup is skipped when the function was called without an argument.
    if(fArgSrcPath != null) {
      fArgSrcPath.fixupVariables(vars, globalsSize);
    }
  }

  /**
   * Only position 0 exists, and any other position is rejected.
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(argNum == 0) {
      fArgSrcPath = arg;
    } else {
      throw new WrongNumberArgsException("0 or 1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(xctxt);
    // The generator is taken from this context, so any other context type fails.
    if(!(dialog.hGetContext() instanceof HContextGenerator)) {
      throw HLogMgr.hNewException("Cette fonction XPath doit \u00eatre utilis\u00e9e dans un contexte de g\u00e9n\u00e9ration (objet de type HContextGenerator).");
    }
    HContextGenerator contextGenerator = (HContextGenerator) dialog.hGetContext();
    String srcUrl = null;
    if(fArgSrcPath != null) {
      String srcPath = fArgSrcPath.execute(xctxt).str();
      // The path is resolved relative to the calling agent through the content manager.
      srcUrl = dialog.hGetUnivers().hGetContenuMgr().hResolveUrl(srcPath, wGetAgentFromCtx(xctxt));
    } else {
      // With no argument, the agent component's own source document is used.
      srcUrl = wGetAgentFromCtx(xctxt).hGetComposant().hGetDocSource().hGetUri();
    }
    String destUri = contextGenerator.hGetGenerator().translateSrcUri2DestUri(srcUrl);

    // A null destination URI is returned as the empty string.
    return destUri != null ? new XString(destUri) : XString.EMPTYSTRING;
  }

  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
