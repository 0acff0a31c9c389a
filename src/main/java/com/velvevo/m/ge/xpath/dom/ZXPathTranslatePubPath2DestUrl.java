/*
 * An XPath function that turns a publication path into a destination URL using the generator of
 * the current generation context. Its single argument is evaluated as a string. The generator then
 * resolves it to a publication URI, translates that to a destination URI, and resolves that to a
 * URL. Calling it outside an HContextGenerator raises an exception, and a null URL comes back as
 * the empty string.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

public class ZXPathTranslatePubPath2DestUrl extends ZXPath {

  private static final long serialVersionUID = -8529330967233435012L;

  protected Expression fArgPubPath = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // The function's subtree reach is that of its only argument, which setArg stores.
    return fArgPubPath.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum != 1) {
      throw new WrongNumberArgsException("1");
    }
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArgPubPath = arg;
    else throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext context) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(context);
    // The check comes before the cast below, so a wrong context fails with this message rather
    // than a ClassCastException.
    if (!(dialog.hGetContext() instanceof HContextGenerator)) { throw HLogMgr.hNewException(
        "Cette fonction XPath doit être utilisée dans un contexte de génération " + "(objet de type HContextGenerator)."); }
    IGenerator gener = ((HContextGenerator) dialog.hGetContext()).hGetGenerator();
    String pubPath = fArgPubPath.execute(context).str();
    String pubUri = gener.resolvePubPath2PubUri(pubPath);
    String destUri = gener.translatePubUri2DestUri(pubUri);
    String destUrl = gener.resolveDestUri2DestUrl(destUri);
    // When the generator gives a null URL, the empty string is returned instead.
    return destUrl != null ? new XString(destUrl) : XString.EMPTYSTRING;
  }

}
