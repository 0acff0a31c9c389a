/*
 * Builds a query against one in-memory table as an ordered list of constraint objects, without
 * evaluating anything. Each h-method appends one constraint. The constraint carries an operator
 * code and, for link constraints, a link type, a role, a target id or a nested request. Index
 * restrictions become XConstraintIndex subclasses that filter rows by a column value, while id,
 * set and role operations become XConstraintLiens. The casts mean arguments must be this package's
 * HIndex, HRole and WRequestFs; any other implementation fails with ClassCastException when the
 * constraint is added.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.co.indexeur.IWIndex;
import com.velvevo.s.co.indexeur.IWRequest;
import com.velvevo.s.co.indexeur.IWRole;
import com.velvevo.s.co.indexeur.IWTable;

import java.util.ArrayList;
import java.util.List;

public class WRequestFs implements IWRequest {

  /**
   * Table the request selects rows from, set by the constructor and returned by hGetTable.
   */
  protected HTable fTable = null;

  // Operators: 1 = intersect, 2 = exclude, 3 = union.
  // Link types: 0 = the raw itself, 1 = linked from a role's target, 2 = linked to a role's source.
  protected List fConstraints = new ArrayList();

  public WRequestFs(HTable pTable) {
    fTable = pTable;
  }

  @Override
  public void hExclude(IWRequest pRequest) {
    // Only a reference to pRequest is stored, and it is run when this request is evaluated, so
    // constraints added to pRequest afterwards still take effect.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 2;
    xConstraintLiens.fType = 0;
    xConstraintLiens.fRequest = (WRequestFs) pRequest;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public final IWTable hGetTable() {
    return fTable;
  }

  @Override
  public void hIntersect(IWRequest pRequest) {
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 0;
    xConstraintLiens.fRequest = (WRequestFs) pRequest;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hRestrictAlpha(IWIndex pIdx, String[] pValue) {
    // Multi-value match: a row passes when its column holds any of the strings in pValue; the
    // array is kept by reference, not copied.
    XConstraintAlphaIn xConstraint = new XConstraintAlphaIn();
    xConstraint.fIndex = (HIndex) pIdx;
    xConstraint.fOperator = 1;
    xConstraint.fType = 1;
    xConstraint.fValue = pValue;
    fConstraints.add(xConstraint);
  }

  @Override
  public void hRestrictAlpha(IWIndex pIdx, String pValue) {
    // Single-value match on the column this index maps to; comparison uses String.equals, so
    // matching is exact and case-sensitive.
    XConstraintAlpha xConstraintAlpha = new XConstraintAlpha();
    xConstraintAlpha.fIndex = (HIndex) pIdx;
    xConstraintAlpha.fOperator = 1;
    xConstraintAlpha.fType = 1;
    xConstraintAlpha.fValue = pValue;
    fConstraints.add(xConstraintAlpha);
  }

  @Override
  public void hRestrictAlphaBorneInt(IWIndex pIdx, String[] pValue, int[] pBorneInf, int[] pBorneSup) {
    // The three arrays are read in parallel by position, so pValue[i] pairs with pBorneInf[i] and
    // pBorneSup[i]; both bound arrays need at least the length of pValue.
    XConstraintAlphaBorneIntIn xConstraintAlphaBorneInt = new XConstraintAlphaBorneIntIn();
    xConstraintAlphaBorneInt.fIndex = (HIndex) pIdx;
    xConstraintAlphaBorneInt.fOperator = 1;
    xConstraintAlphaBorneInt.fType = 1;
    xConstraintAlphaBorneInt.fValue = pValue;
    xConstraintAlphaBorneInt.fMax = pBorneSup;
    xConstraintAlphaBorneInt.fMin = pBorneInf;
    fConstraints.add(xConstraintAlphaBorneInt);
  }

  @Override
  public void hRestrictAlphaBorneInt(IWIndex pIdx, String pValue, int pBorneInf, int pBorneSup) {
    // A row matches when it stores pValue with an interval overlapping [pBorneInf, pBorneSup],
    // bounds inclusive; for example a stored 5..10 matches a query 10..20 but not 11..20.
    XConstraintAlphaBorneInt xConstraintAlphaBorneInt = new XConstraintAlphaBorneInt();
    xConstraintAlphaBorneInt.fIndex = (HIndex) pIdx;
    xConstraintAlphaBorneInt.fOperator = 1;
    xConstraintAlphaBorneInt.fType = 1;
    xConstraintAlphaBorneInt.fValue = pValue;
    xConstraintAlphaBorneInt.fMax = pBorneSup;
    xConstraintAlphaBorneInt.fMin = pBorneInf;
    fConstraints.add(xConstraintAlphaBorneInt);
  }

  @Override
  public void hRestrictFrom(IWRole pRole, IWRequest pRequest) {
    // The linked rows are the fFromLies lists, under pRole's to-side index, of every raw pRequest
    // returns, merged into one sorted stream and intersected with the running result.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 1;
    xConstraintLiens.fRole = (HRole) pRole;
    xConstraintLiens.fRequest = (WRequestFs) pRequest;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hRestrictFrom(IWRole pRole, String pId) {
    // pId is looked up by binary search in pRole's fTableTo table, not in this request's table.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 1;
    xConstraintLiens.fRole = (HRole) pRole;
    xConstraintLiens.fId = pId;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hRestrictId(String pId) {
    // Selects the single row whose id equals pId, found by binary search over the table's
    // id-sorted rows.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 0;
    xConstraintLiens.fId = pId;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hRestrictTo(IWRequest pRequest, IWRole pRoleToRestrict) {
    // Mirror of hRestrictFrom, using the fToLies lists under pRole's from-side index; note the
    // argument order (request, role) is the reverse of hRestrictFrom.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 2;
    xConstraintLiens.fRole = (HRole) pRoleToRestrict;
    xConstraintLiens.fRequest = (WRequestFs) pRequest;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hRestrictTo(String pId, IWRole pRole) {
    // pId is looked up in pRole's fTableFrom table.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 1;
    xConstraintLiens.fType = 2;
    xConstraintLiens.fRole = (HRole) pRole;
    xConstraintLiens.fId = pId;
    fConstraints.add(xConstraintLiens);
  }

  @Override
  public void hUnion(IWRequest pRequest) {
    // Union with pRequest's rows, the one operator that can add rows to the running result instead
    // of narrowing it.
    XConstraintLiens xConstraintLiens = new XConstraintLiens();
    xConstraintLiens.fOperator = 3;
    xConstraintLiens.fType = 0;
    xConstraintLiens.fRequest = (WRequestFs) pRequest;
    fConstraints.add(xConstraintLiens);
  }

}
