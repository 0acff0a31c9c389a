/*
 * An XPath function that turns one publication path into a destination URL. It works only inside a
 * generation context. The path goes through three generator calls in turn: path to publication
 * URI, then to destination URI, then to destination URL. A null final URL is returned as the empty
 * string.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.log.HLogMgr;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * Cette fonction XPath effectue plusieurs etapes :<br>
 * -->donne un path en entree, renvoi l'url correspondante<br>
 */
public class ZXPathTranslatePubPath2DestUrl extends ZXPath {
  protected Expression  fArgPubPath = null;
  private static final long serialVersionUID  = -8529330967233435012L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The single argument must have been set, as it is dereferenced without a check.
    return fArgPubPath.canTraverseOutsideSubtree();
  }

  /**
   * Only exactly one argument is accepted.
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if(argNum == 1)
      return;
    throw new WrongNumberArgsException("1");
  }

  @SuppressWarnings("rawtypes")
  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgPubPath.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if(argNum == 0) {
      fArgPubPath = arg;
    } else {
      throw new WrongNumberArgsException("1");
    }
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(xctxt);
    // The generator comes from the dialog's context, so any context other than HContextGenerator
    // is rejected with an exception.
    if(!(dialog.hGetContext() instanceof HContextGenerator)) {
      throw HLogMgr.hNewException("Cette fonction XPath doit \u00eatre utilis\u00e9e dans un contexte de g\u00e9n\u00e9ration (objet de type HContextGenerator).");
    }
    IGenerator generator = ((HContextGenerator) dialog.hGetContext()).hGetGenerator();
    String pubPath = fArgPubPath.execute(xctxt).str();
    // Each step takes the previous step's output, so a null at one step is passed on to the next
    // generator call.
    String pubUri = generator.resolvePubPath2PubUri(pubPath);
    String destUri = generator.translatePubUri2DestUri(pubUri);
    String destUrl = generator.resolveDestUri2DestUrl(destUri);

    // A null URL becomes XString.EMPTYSTRING rather than null.
    return destUrl != null ? new XString(destUrl) : XString.EMPTYSTRING;
  }

  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
