/*
 * Turns an id, sub-request or role-link constraint into an iterator of rows and combines it with
 * the running result pPrec. First curIt is built from the link type: a lookup by id, the rows of a
 * nested request, or the fFromLies/fToLies lists of rows reached through a role. Then the operator
 * is applied with HCollections' sorted intersect, exclude or union iterators, which rely on every
 * input being in id order. curIt stays null when nothing links, and each operator handles that
 * case differently.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.fw.log.HLogMgr;
import com.velvevo.s.fw.utils.HCollections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class XConstraintLiens extends XConstraint {

  /**
   * Role followed for link types 1 and 2.
   */
  HRole       fRole       = null;

  /**
   * Id of a single raw; when set it takes precedence over fRequest.
   */
  String      fId         = null;

  /**
   * Nested request, evaluated through the indexer each time this constraint runs.
   */
  WRequestFs fRequest    = null;

  protected Iterator xGetConstraintRawIterator(HIndexeur pIdx, Iterator pPrec, int pNumTable) throws Exception {
    Iterator curIt = null;
    if (this.fType == 0) {
      if (this.fId != null) {
        // A missing id gives a negative index and an empty result.
        int pos = Collections.binarySearch(pIdx.fRawsById[pNumTable], this.fId, pIdx.fRawComparator);
        curIt = (pos >= 0) ? HCollections.hSingletonIterator(pIdx.fRawsById[pNumTable].get(pos)) : HCollections.hEmptyIterator();
      }
      else {
        if (this.fRequest != null) {
          curIt = pIdx.xGetRequestRawIterator(this.fRequest);
        }
      }
    }
    else if (this.fType == 1) {
      if (this.fId != null) {

        List list = pIdx.fRawsById[this.fRole.fTableTo.fIdx];
        int pos = Collections.binarySearch(list, this.fId, pIdx.fRawComparator);
        XRaw raw = (pos >= 0) ? (XRaw) list.get(pos) : null;
        int numRole = pIdx.xGetRoleToIdx(this.fRole);
        // The length check covers raws whose fFromLies array is shorter than the role index, such
        // as one still holding the shared empty array.
        if ((raw != null) && (raw.fFromLies.length > numRole) && (raw.fFromLies[numRole] != null)) {
          curIt = raw.fFromLies[numRole].iterator();
        }
      }
      else {
        if (this.fRequest != null) {
          Iterator itRequest = pIdx.xGetRequestRawIterator(this.fRequest);
          Iterator tolies = null;
          // Each linked raw contributes one sorted list, and the lists are merged into a single
          // sorted stream below.
          List itArray = new ArrayList();
          int numRole = pIdx.xGetRoleToIdx(this.fRole);
          while (itRequest.hasNext()) {
            XRaw raw = (XRaw) itRequest.next();
            if ((raw.fFromLies.length > numRole) && (raw.fFromLies[numRole] != null)) {
              itArray.add(raw.fFromLies[numRole].iterator());
            }
          }
          // With no linked lists, curIt stays null, which the operator step reads as no link
          // result.
          if (itArray.size() > 0) {
            curIt = HCollections.hUnionSortedIterator(itArray);
          }
        }
        else {
          throw HLogMgr.hNewException("cas non codé : recherche de tous les raw qui sont au moins une fois To du role fRole.");
        }
      }
    }
    else if (this.fType == 2) {
      if (this.fId != null) {

        List list = pIdx.fRawsById[this.fRole.fTableFrom.fIdx];
        int pos = Collections.binarySearch(list, this.fId, pIdx.fRawComparator);
        XRaw raw = (pos >= 0) ? (XRaw) list.get(pos) : null;
        int numRole = pIdx.xGetRoleFromIdx(this.fRole);
        if ((raw != null) && (raw.fToLies.length > numRole) && (raw.fToLies[numRole] != null)) {
          curIt = raw.fToLies[numRole].iterator();
        }
      }
      else {
        if (this.fRequest != null) {
          Iterator itRequest = pIdx.xGetRequestRawIterator(this.fRequest);
          Iterator tolies = null;
          List itArray = new ArrayList();
          int numRole = pIdx.xGetRoleFromIdx(this.fRole);
          while (itRequest.hasNext()) {
            XRaw raw = (XRaw) itRequest.next();
            if ((raw.fToLies.length > numRole) && (raw.fToLies[numRole] != null)) {
              itArray.add(raw.fToLies[numRole].iterator());
            }
          }
          if (itArray.size() > 0) {
            curIt = HCollections.hUnionSortedIterator(itArray);
          }
        }
        else {
          throw HLogMgr.hNewException("cas non codé : recherche de tous les raw qui sont au moins une fois From du role fRole.");
        }
      }
    }
    // operators: 1 = intersect, 2 = exclude, 3 = union
    if (fOperator == 1) {
      // When pPrec is null, curIt alone is the result; when both are null, an empty iterator is
      // returned.
      if ((pPrec != null) && (curIt != null)) {
        curIt = HCollections.hIntersectSortedIterator(pPrec, curIt);
      }
      else if ((pPrec == null) && (curIt == null)) {
        curIt = HCollections.hEmptyIterator();
      }
    }
    else if (fOperator == 2) {
      if (curIt != null) {
        curIt = HCollections.hExcludeSortedIterator(pPrec, curIt);
      }
      else {
        // With nothing to exclude, the running result passes through unchanged.
        curIt = pPrec;
      }
    }
    else if (fOperator == 3) {
      if (curIt != null) {
        curIt = HCollections.hUnionSortedIterator(pPrec, curIt);
      }
      else {
        curIt = pPrec;
      }
    }
    return curIt;
  }
}
