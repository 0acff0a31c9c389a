package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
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
 * Renvoie la moyenne parmi la liste d'expressions en paramètres. Les expressions doivent être des nombre ou des string pouvant être converties en nombre ou
 * pouvant servir à sélectionner des agents. Si un argument est un nodeset, on teste tous les nodes du nodeset. Exemple : <code>hXPathMoyenne(node1, "12", 364, string(node2), sum(node3), $var1)</code>
 *
 */
public class ZXPathMoyenne extends ZXPath {

  /**
   * Objet {@link HTrace}
   */
  public static HTrace sTrace = HTraceMgr.hRegister(ZXPathMoyenne.class.getName(), "Trace la fonction XPath qui calcule une moyenne.");

  /**
   * Arguments are appended in the order setArg is called. The position number is not checked.
   */
  protected List fListParam = new ArrayList(3);

  private static final long serialVersionUID = -2419213220452851627L;

  @Override
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++)
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    return false;
  }

  @Override
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  @Override
  public void fixupVariables(Vector vars, int globalsSize) {
    super.fixupVariables(vars, globalsSize);
    for (int i = 0; i < fListParam.size(); i++)
      ((Expression) fListParam.get(i)).fixupVariables(vars, globalsSize);
  }

  @Override
  public void setArg(Expression arg, int num) throws WrongNumberArgsException {
    fListParam.add(arg);
  }

  @Override
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dlg = null;
    double res = 0.0;
    // Number of values summed. Each node of a node set counts on its own. Example: a node set with
    // values 2 and 4 plus the number 9 gives 15 / 3 = 5.
    int count = 0;
    if (fListParam != null) {
      for (int j = 0; j < fListParam.size(); j++) {
        XObject oparam = ((Expression) fListParam.get(j)).execute(xctxt);
        if (oparam != null) {
          if (oparam.getType() == XObject.CLASS_NODESET) {
            // Each node contributes its string value converted to a number.
            DTMIterator nl = oparam.asIterator(xctxt, xctxt.getCurrentNode());
            int i = nl.nextNode();
            while (i >= 0) {
              DTM dtm = xctxt.getDTM(i);
              res += hGetStringToNumber(dtm.getStringValue(i).toString());
              count++;
              i = nl.nextNode();
            }
          } else if (oparam.getType() == XObject.CLASS_UNKNOWN) {
            Object param = oparam.object();
            // An XAgent wrapper is replaced by its agent before the type checks below.
            if (param instanceof XAgent) param = ((XAgent) param).fAgent;
            if (param instanceof IWAgentComputor) {
              // The dialog is looked up once, on the first agent or service met, and shared by the
              // rest.
              if (dlg == null) dlg = wGetDialogFromCtx(xctxt);
              res += hGetStringToNumber(((IWAgentComputor) param).computeAsString(dlg, null));
              count++;
            } else if (param instanceof IWServiceAvecResultat) {
              if (dlg == null) dlg = wGetDialogFromCtx(xctxt);
              res += hGetStringToNumber(((IWServiceAvecResultat) param).hGetResultat(dlg, null).getString());
              count++;
            } else {
              res += hGetStringToNumber(param.toString());
              count++;
            }
          } else try {
            // Only XNumber results and strings converted to numbers are added. Other types fail the
            // cast and are left out of both sum and count, so they do not lower the average.
            if (oparam.getType() == XObject.CLASS_STRING) res += hGetStringToNumber(oparam.str());
            else res += ((XNumber) oparam).num();
            count++;
          }
          catch (Exception e) {}
        }
      }
    }
    // With nothing counted, NaN is returned instead of dividing by zero.
    if (count > 0) {
      res = res / count;
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result on " + count + " items : " + res);
      return new XNumber(res);
    } else {
      if (sTrace.hIsActive()) sTrace.hPublishDebug("XPath Average result : NaN. CurrentNode=" + xctxt.getCurrentNode());
      return NUMBER_NAN;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }
}
