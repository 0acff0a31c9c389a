/*
 * Implements dialog(target, ref?) for Xalan. xExecute evaluates the first argument and chooses a
 * path by its XPath type. A string is a key followed from the reference dialog with hGoTo.
 * Anything else is tried first as an agent and then as a service, and the one found opens a new
 * dialog from the reference dialog with hNewDialog. The second argument is evaluated only inside
 * the branch taken, at most once.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;

import java.util.Vector;

import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XObject;

/**
 * dialog(cle|agent|service, dialogueRef?) : le dialogue atteint par la clé depuis le dialogue de
 * référence (hGoTo), ou un nouveau dialogue de l'agent ou du service (hNewDialog). Le dialogue de
 * référence est par défaut 'vDialog'. Null si le dialogue n'existe pas.
 */
public class ZXPathDialog extends ZXPath {

  /**
   * The target: a key string, or a value that resolves to an agent or a service.
   */
  protected Expression fArg1 = null;
  /**
   * Optional reference dialog, null when only one argument is given; wGetRefDialogDefault then
   * receives null.
   */
  protected Expression fArg2 = null;

  private static final long serialVersionUID = 4476262906263811375L;

  public boolean canTraverseOutsideSubtree() {
    return fArg1.canTraverseOutsideSubtree() || (fArg2 != null && fArg2.canTraverseOutsideSubtree());
  }

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Rejects zero arguments and more than two.
    if (argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2");
  }

  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArg1.fixupVariables(vars, globalsSize);
    if (fArg2 != null) fArg2.fixupVariables(vars, globalsSize);
  }

  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArg1 = arg;
    else if (1 == num) fArg2 = arg;
    else
      throw new WrongNumberArgsException("1 or 2");
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    XObject xobj = fArg1.execute(xctxt);
    if (xobj != null) {
      // Only a string result counts as a key; a node set or a number goes down the agent/service
      // path, even if its text looks like a key.
      if (xobj.getType() == XObject.CLASS_STRING) {
        dialog = wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)).hGoTo(xobj.str());
      } else {
        IWAgent agent = wGetAgent(xctxt, xobj);
        if (agent != null) {
          dialog = agent.hNewDialog(wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)));
        } else {
          // Reached only when xobj resolves to no agent; if it is not a service either, dialog
          // stays null and the result is XOBJECT_NULL.
          IWService service = wGetService(xctxt, xobj);
          if (service != null) {
            dialog = service.hNewDialog(wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)));
          }
        }
      }
    }
    // new XObject wraps the dialog object itself rather than a string or node value.
    return (dialog != null) ? new XObject(dialog) : XOBJECT_NULL;
  }

  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
