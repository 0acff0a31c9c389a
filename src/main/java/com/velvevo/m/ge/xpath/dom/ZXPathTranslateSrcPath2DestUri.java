/*
 * Finds the URI where a source file will be published, using the generator of the current
 * generation context. With one argument, that argument is resolved as a URL relative to the
 * current agent; with none, the URI of the current agent's component document source is used. The
 * generator then maps this source URI to its destination URI.
 */
package com.velvevo.m.ge.xpath.dom;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dom.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;
import com.velvevo.xsldom.xpath.objects.XString;

/**
 * Trouve le nom où sera publié le fichier.
 */

public class ZXPathTranslateSrcPath2DestUri extends ZXPath {

  private static final long serialVersionUID = -8529330967233435012L;

	protected Expression fArgSrcPath = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    // With zero arguments fArgSrcPath stays null, which counts as not leaving the subtree.
    return fArgSrcPath != null && fArgSrcPath.canTraverseOutsideSubtree();
  }

	/**
	 * Check that the number of args to the function is correct.
	 * 
	 * @param argNum
	 *          The number of arguments that this function was called with.
	 * 
	 * 
	 * @throws WrongNumberArgsException
	 */
	public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
		// Zero arguments are accepted, meaning the current agent's own source is translated.
		if (argNum > 1) {
			throw new WrongNumberArgsException("0 or 1");
		}
	}

	public void setArg(Expression arg, int num) throws WrongNumberArgsException {
		if (0 == num) fArgSrcPath = arg;
		else throw new WrongNumberArgsException("0 or 1");
	}

	public XObject xExecute(XPathContext context) throws Exception {
    IHDialog dialog = wGetDialogFromCtx(context);
    // Any other context type fails with an exception instead of returning a value.
    if (!(dialog.hGetContext() instanceof HContextGenerator)) { throw HLogMgr.hNewException(
        "Cette fonction XPath doit être utilisée dans un contexte de génération " + "(objet de type HContextGenerator)."); }
    HContextGenerator ctx = (HContextGenerator) dialog.hGetContext();
		String srcUri;
		if (fArgSrcPath != null) {
			String urlVersPubi = fArgSrcPath.execute(context).str();
			// The content manager resolves the given URL against the current agent, giving an
			// absolute source URI.
			srcUri = dialog.hGetUnivers().hGetContenuMgr().hResolveUrl(urlVersPubi, wGetAgentFromCtx(context));
		} else srcUri = wGetAgentFromCtx(context).hGetComposant().hGetDocSource().hGetUri();
		String destUri = ctx.hGetGenerator().translateSrcUri2DestUri(srcUri);
		// A null destination becomes an empty string, so callers always receive a string.
		return destUri != null ? new XString(destUri) : XString.EMPTYSTRING;
	}
}
