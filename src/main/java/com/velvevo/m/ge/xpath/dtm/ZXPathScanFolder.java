/*
 * An XPath function that returns the content of a folder as a node set. The argument is read as a
 * string and trimmed. The generator then resolves it as a path for the context's dialog and agent
 * and fetches the matching source node. That source is published into a fresh DOM document by the
 * static xPublishSource of the DOM-side ZXPathScanFolder. The document is then wrapped for the
 * context's DTM manager. An unknown folder returns null, and other failures are rethrown with a
 * message added.
 */
package com.velvevo.m.ge.xpath.dtm;

import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.xpath.dtm.ZXPath;
import com.velvevo.m.ge.context.HContextGenerator;
import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.src.ISrcNode;
import com.velvevo.xsldom.xalan.stree.DocumentImpl;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;

import java.util.Vector;

import org.w3c.dom.Document;

public class ZXPathScanFolder extends ZXPath {
  protected Expression fArg = null;

  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArg.canTraverseOutsideSubtree();
  }

  public void checkNumberArgs(int pArgNum) throws WrongNumberArgsException {
    if (pArgNum != 1)
      throw new WrongNumberArgsException("1");
  }

  @Override
  public void fixupVariables(Vector pVars, int pGlobalsSize) {
    super.fixupVariables(pVars, pGlobalsSize);
    fArg.fixupVariables(pVars, pGlobalsSize);
  }

  public void setArg(Expression pArg, int pArgNum) throws WrongNumberArgsException {
    if (0 == pArgNum) {
      fArg = pArg;
    } else
      throw new WrongNumberArgsException("1");
  }

  public XObject xExecute(XPathContext pCtx) throws Exception {
    // The argument is evaluated outside the try, so its failures propagate without the folder
    // message. Trimming means " /a/b " is resolved as "/a/b".
    String vPathFolder = wGetAsString(pCtx, fArg.execute(pCtx)).trim();
    try {
      IHDialog vDialog = wGetDialogFromCtx(pCtx);
      IGenerator vGenerator = ((HContextGenerator) vDialog.hGetContext()).hGetGenerator();
      ISrcNode vSrc = vGenerator.getSourceFromXxxUri(vGenerator.resolveXxxPath(vPathFolder, vDialog, wGetAgentFromCtx(pCtx)), vDialog);
      // A missing source gives null rather than an empty node set.
      if (vSrc == null) {
        return null;
      }
      Document vDoc = new DocumentImpl(false);
      // The new document is passed as both of the last two arguments.
      com.velvevo.m.ge.xpath.dom.ZXPathScanFolder.xPublishSource(vSrc, vDoc, vDoc);
      return new XNodeSetForDOM(vDoc, pCtx.getDTMManager());
    } catch (Exception e) {
      // The exception returned by hAddMessage, now carrying this message, is rethrown to the
      // caller.
      throw (Exception) HLogMgr.hAddMessage(e, "Echec à la construction du contenu d'un dossier.");
    }
  }

  /**
   * @see com.velvevo.m.co.xpath.dtm.ZXPath#wIsUseDefaultDialog()
   */
  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

}
