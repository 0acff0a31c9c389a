/*
 * Computes the largest number among a variable list of XPath arguments and returns it as an
 * XNumber. The arguments are stored in the order setArg receives them, then xExecute evaluates
 * each one in turn. Nodesets contribute every node's string value. Wrapped agent or service
 * objects contribute their computed result, and strings and numbers contribute directly. A dialog
 * is fetched from the context at most once per call, and only when an agent or service needs it.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.log.HTrace;
import com.velvevo.s.fw.log.HTraceMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNumber;
import org.apache.xpath.objects.XObject;

/**
 * Renvoie la valeur max parmi la liste d'expressions en paramètres. Les expressions doivent être des nombre ou des string pouvant être converties en nombre ou
 * pouvant servir à sélectionner des agents. Si un argument est un nodeset, on teste tous les nodes du nodeset. Exemple : <code>hXPathMax(node1, "12", 364, string(node2), sum(node3), $var1)</code>
 *
 */
public class ZXPathMax extends ZXPath {

  /**
   * Objet {@link HTrace}
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMax.class.getName());

  /**
   * Argument expressions in call order; the initial capacity of 3 is only a sizing hint.
   */
  protected List fListParam = new ArrayList(3);

  private static final long serialVersionUID = -266086884950889389L;

  /**
   * Reports true as soon as any argument can reach nodes outside the current subtree.
   */
  @Override
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++)
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    return false;
  }

  /**
   * Rejects only an empty call; any count of one or more is accepted.
   */
  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  /**
   * The base class fixes its own variables first, then each stored argument resolves its variable
   * references.
   */
  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    for (int i = 0; i < fListParam.size(); i++)
      ((Expression) fListParam.get(i)).fixupVariables(vars, globalsSize);
  }

  /**
   * The position number is ignored: each argument is appended, so list order follows the order of
   * the calls.
   */
  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    // Starts below every finite value so the first real number always replaces it.
    double res = Double.NEGATIVE_INFINITY;
    if (fListParam != null) {
      // Fetched lazily and shared by all arguments in this call.
      IHDialog dlg = null;
      for (int j = 0; j < fListParam.size(); j++) {
        XObject oparam = ((Expression) fListParam.get(j)).execute(xctxt);
        // NaN as default: any comparison with NaN is false, so an argument that yields no number
        // never changes res.
        double val = Double.NaN;
        if (oparam != null) {
          if (oparam.getType() == XObject.CLASS_NODESET) {
            // Each node's string value is converted and compared at once; an empty nodeset leaves
            // val as NaN.
            DTMIterator nl = oparam.asIterator(xctxt, xctxt.getCurrentNode());
            int i = nl.nextNode();
            while (i >= 0) {
              DTM dtm = xctxt.getDTM(i);
              val = hGetStringToNumber(dtm.getStringValue(i).toString());
              if (val > res) res = val;
              i = nl.nextNode();
            }
          } else if (oparam.getType() == XObject.CLASS_UNKNOWN) {
            // Unwraps an XAgent to its agent before testing which kind of object produced the
            // value.
            Object param = oparam.object();
            if (param instanceof XAgent) param = ((XAgent) param).fAgent;
            if (param instanceof IWAgentComputor) {
              if (dlg == null) dlg = wGetDialogFromCtx(xctxt);
              val = hGetStringToNumber(((IWAgentComputor) param).computeAsString(dlg, null));
            } else if (param instanceof IWServiceAvecResultat) {
              if (dlg == null) dlg = wGetDialogFromCtx(xctxt);
              val = hGetStringToNumber(((IWServiceAvecResultat) param).hGetResultat(dlg, null).getString());
            } else val = hGetStringToNumber(param.toString());
          } else try {
            // Strings are converted to numbers and XNumber results are read directly. Any other
            // type fails the cast and keeps the default value.
            if (oparam.getType() == XObject.CLASS_STRING) val = hGetStringToNumber(oparam.str());
            else val = ((XNumber) oparam).num();
          }
          catch (Exception e) {}
        }
        // Covers the single-value branches. After a nodeset, val holds the last node's value,
        // which the loop has already counted. Example: nodes "5" and "20", then "12", then 364
        // give res -inf, 5, 20, 20, 364.
        if (val > res) res = val;
      }
    }
    // Res stays infinite when nothing raised it, for example when every argument is an empty
    // nodeset. An infinite value ends the same way, and both cases return NUMBER_NAN.
    if (!Double.isInfinite(res)) {
      if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : " + res);
      return new XNumber(res);
    }
    else {
      if (sTrace.hIsActive()) HLogMgr.hPublishTrace("XPath Max result : NaN");
      return NUMBER_NAN;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
