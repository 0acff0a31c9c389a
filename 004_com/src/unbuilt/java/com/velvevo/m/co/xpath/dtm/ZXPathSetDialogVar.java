package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWADialog;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XObject;

import java.util.Vector;

/**
 * "$setDialogVar('AA', 'aa')" définit une nouvelle variable dans le dialog en cours (local à l'agent)
 * Exemple
 * "$setDialogVar(concat('ag-', @titre-trt), .)" => retourne currentNode et mémorise currentNode dans la variable de dialogue : 'ag-logo'
 * 2 ou 3 arguments :
 * 1- 'AA' => top l'expression XPath qui retourne le nom de la variable
 * 2- 'aa' => top l'expression XPath qui retourne la valeur de la variable
 * 3- (optionnel) le dialog 
 */
public class ZXPathSetDialogVar extends ZXPath {

  protected Expression fArgKey = null;
  protected Expression fArgValue = null;
  protected Expression fArgDialog = null;
  
  @Override
  public boolean canTraverseOutsideSubtree() {
    return fArgKey.canTraverseOutsideSubtree() || fArgValue.canTraverseOutsideSubtree()
        || fArgDialog != null && fArgDialog.canTraverseOutsideSubtree();
  }

  /**
   * 2 ou 3 arguments
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum < 2 || argNum > 3) {
      throw new WrongNumberArgsException("2 or 3");
    }
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    fArgKey.fixupVariables(vars, globalsSize);
    fArgValue.fixupVariables(vars, globalsSize);
    if (fArgDialog != null) {
      fArgDialog.fixupVariables(vars, globalsSize);
    }
  }


  @Override
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    if (0 == argNum) {
      fArgKey = arg;
    } else if (1 == argNum) {
      fArgValue = arg;
    } else if (2 == argNum) {
        fArgDialog = arg;
    } else
      throw new WrongNumberArgsException("1");
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // A given third argument is the only source of the dialog. If it resolves to null, the context
    // dialog is not used in its place.
    IHDialog dialog = null;
    if (fArgDialog != null) {
      dialog = wGetDialog(xctxt, fArgDialog.execute(xctxt));
    }
    if (fArgDialog == null) {
      dialog = wGetDialogFromCtx(xctxt);
    }
    // Only agent dialogs accept the variable. Any other dialog returns XOBJECT_NULL without
    // evaluating the key or the value.
    if (dialog != null && dialog instanceof IWADialog) {
      String varName = fArgKey.execute(xctxt).str();
      // A null or empty name skips evaluation of the value, so none of its side effects happen.
      if (varName != null && varName.length() > 0) {
        XObject value = fArgValue.execute(xctxt);
        // The raw Java object is stored. The XPath object is returned so the call can be used
        // inline, as in the class example.
        dialog.hSetVar(varName, value.object());
        return value;   
      }
    }
    return XOBJECT_NULL;
  }
  
  private static final long serialVersionUID = -439258213592407168L;
}
