package com.velvevo.m.co.xpath.dom;

import com.velvevo.m.co.agent.IWAgent;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWService;
import com.velvevo.xsldom.xpath.Expression;
import com.velvevo.xsldom.xpath.XPathContext;
import com.velvevo.xsldom.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldom.xpath.objects.XObject;

/**
 * Fonction xpath retournant un dialogue : soit le dialogue atteint par une clé de dialogue depuis le dialogue de référence
 * (hGoTo), soit un nouveau dialogue d'un IWAgent ou d'un IWService (hNewDialog).
 * Le second argument, optionnel, désigne le dialogue de référence.
 * <br/> La fonction retourne :
 * <ul>
 * <li>Le dialogue obtenu.</li>
 * <li>NULL si le dialogue n'existe pas ou si les arguments ne permettent pas son accès</li>
 * </ul>
 */
public class ZXPathDialog extends ZXPath {
  Expression fArg1 = null;
  Expression fArg2 = null;

  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Accepts one or two arguments; the second only chooses the reference dialog.
    if (argNum == 0 || argNum > 2) throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
  }
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    if (0 == num) fArg1 = arg;
    else if (1 == num) fArg2 = arg;
    else
      throw new WrongNumberArgsException("1 or 2"); //$NON-NLS-1$
  }

  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog nodeDialog = null;
    XObject xobj = fArg1.execute(xctxt);
    if (xobj != null) {
      // A string argument is a dialog key navigated from the reference dialog; any other value is
      // tried first as an agent, then as a service, each creating a new dialog.
      switch (xobj.getType()) {
        case XObject.CLASS_STRING :
          // The optional second argument is evaluated only on the branch taken, so it runs at most
          // once per call.
          nodeDialog = wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)).hGoTo(xobj.str());
          break;
        default :
          IWAgent agent = wGetAgent(xctxt, xobj);
          if (agent != null) {
            nodeDialog = agent.hNewDialog(wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)));
          } else {
            IWService service = wGetService(xctxt, xobj);
            if (service != null) {
              nodeDialog = service.hNewDialog(wGetRefDialogDefault(xctxt, (fArg2 == null) ? null : fArg2.execute(xctxt)));
            }
          }
      }
    }
    // No matching agent or service, or a failed navigation, yields the null object.
    return (nodeDialog != null) ? new XObject(nodeDialog) : XOBJECT_NULL;
  }
}
