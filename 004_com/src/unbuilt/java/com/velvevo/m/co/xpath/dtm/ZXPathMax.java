/*
 * Computes the greatest numeric value among any number of argument expressions, as an XPath
 * extension function. setArg appends each argument to fListParam in call order, and
 * canTraverseOutsideSubtree, fixupVariables and xExecute all walk that same list. xExecute turns
 * node-set members, agent or service results and plain numbers into doubles and keeps the largest.
 * It returns NaN when no finite value was found.
 */
package com.velvevo.m.co.xpath.dtm;

import com.velvevo.m.co.agent.IWAgentComputor;
import com.velvevo.m.co.dialog.IHDialog;
import com.velvevo.m.co.service.IWServiceAvecResultat;
import com.velvevo.xsldtm.xml.dtm.DTM;
import com.velvevo.xsldtm.xml.dtm.DTMIterator;
import com.velvevo.xsldtm.xpath.Expression;
import com.velvevo.xsldtm.xpath.XPathContext;
import com.velvevo.xsldtm.xpath.functions.WrongNumberArgsException;
import com.velvevo.xsldtm.xpath.objects.XNumber;
import com.velvevo.xsldtm.xpath.objects.XObject;

import eu.velvevo.fw.log.LogMgr;
import eu.velvevo.fw.log.TraceMgr;
import eu.velvevo.fw.log.TracePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ZXPathMax extends ZXPath {

  /**
   * Argument expressions in the order setArg received them; the argument number is ignored, so
   * their order comes only from the order of the calls.
   */
  protected List fListParam = new ArrayList(3);

  /**
   * Returns true if any argument can traverse outside the subtree.
   */
  public boolean canTraverseOutsideSubtree() {
    for (int i = 0; i < fListParam.size(); i++) {
      if (((Expression) fListParam.get(i)).canTraverseOutsideSubtree()) return true;
    }
    return false;
  }

  /**
   * Checks the number of args this function can take.
   *
   * @param argNum
   * @throws WrongNumberArgsException
   */
  public void checkNumberArgs(int argNum) throws WrongNumberArgsException {
    // Any positive count is accepted; there is no upper bound on the number of values.
    if (argNum == 0) throw new WrongNumberArgsException("1 or more");
  }

  /**
   * Initialize the function object.
   *
   * @param varNames
   * @param globalsSize
   */
  public void fixupVariables(Vector varNames, int globalsSize) {
    super.fixupVariables(varNames, globalsSize);
    for (int i = 0; i < fListParam.size(); i++) {
      ((Expression) fListParam.get(i)).fixupVariables(varNames, globalsSize);
    }
  }

  /**
   * Adds a value to compare.
   *
   */
  public void setArg(Expression arg, int argNum) throws WrongNumberArgsException {
    fListParam.add(arg);
  }

  /**
   * Returns the greatest numeric value among the arguments.
   *
   */
  public XObject xExecute(XPathContext xctxt) throws Exception {
    IHDialog dialog = null;
    // Starting at negative infinity lets the first real value always win; if max is still infinite
    // at the end, no finite value was seen.
    double max = Double.NEGATIVE_INFINITY;
    double valCourante = Double.MIN_VALUE;
    if (fListParam != null) {
      for (int i = 0; i < fListParam.size(); i++) {
        // Reset for each argument, so an argument that yields nothing, or whose cast fails below,
        // leaves negative infinity and cannot change max.
        valCourante = Double.NEGATIVE_INFINITY;
        XObject objRet = ((Expression) fListParam.get(i)).execute(xctxt);
        if (objRet != null) {
          if (objRet.getType() == XObject.CLASS_NODESET) {
            DTMIterator dtmI = objRet.asIterator(xctxt, xctxt.getCurrentNode());
            int nodeI = dtmI.nextNode();
            DTM dtm;
            String tmp;
            while (nodeI >= 0) {
              dtm = xctxt.getDTM(nodeI);
              tmp = dtm.getStringValue(nodeI).toString();
              // Each node's string value is converted. For a node set {"7","2"} followed by an
              // argument 3, max becomes 7, stays 7 for "2", and stays 7 for 3.
              valCourante = hGetStringToNumber(tmp);
              if (valCourante > max) {
                max = valCourante;
              }
              nodeI = dtmI.nextNode();
            }
          } else if (objRet.getType() == XObject.CLASS_UNKNOWN) {
            Object tmp = objRet.object();
            // An XAgent wrapper is unwrapped to its agent before the type checks below.
            if (tmp instanceof XAgent) {
              tmp = ((XAgent) tmp).fAgent;
            }
            if (tmp instanceof IWAgentComputor) {
              // The dialog is fetched from the context at most once per call and is shared by
              // every agent and service argument.
              if (dialog == null) {
                dialog = wGetDialogFromCtx(xctxt);
              }
              String val = ((IWAgentComputor) tmp).computeAsString(dialog, null);
              valCourante = hGetStringToNumber(val);
            } else if (tmp instanceof IWServiceAvecResultat) {
              if (dialog == null) {
                dialog = wGetDialogFromCtx(xctxt);
              }
              valCourante = hGetStringToNumber(((IWServiceAvecResultat) tmp).hGetResultat(dialog, null).getString());
            } else {
              valCourante = hGetStringToNumber(tmp.toString());
            }
          } else {
            try {
              // Other result types are read as XNumber; if the cast throws, the exception is
              // dropped and valCourante stays at negative infinity.
              valCourante = ((XNumber) objRet).num();
            } catch (Exception ex) {}
          }
        }
        // For a node set this compares the last node's value again, which leaves max unchanged.
        if (valCourante > max) {
          max = valCourante;
        }
      }
    }
    // Positive infinity also takes the else branch, so an infinite maximum is reported as NaN, as
    // is a call where no argument gave a value.
    if (!Double.isInfinite(max)) {
      if (sTrace.isEnabled()) {
        LogMgr.publishTrace("XPath Max result : " + max);
      }
      return new XNumber(max);
    } else {
      if (sTrace.isEnabled()) {
        LogMgr.publishTrace("XPath Max result : NaN");
      }
      return NUMBER_NAN;
    }
  }

  @Override
  protected boolean wIsUseDefaultDialog() {
    return true;
  }

  private static final long serialVersionUID = -266086884950889389L;
  public static TracePoint sTrace = TraceMgr.register(ZXPathMax.class.getName());
}
