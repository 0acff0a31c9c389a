/*
 * Base for column filters that run as lazy iterators. Subclasses implement hasNext to pull rows
 * from fItPrec and park the next accepted one in fNext, and next hands that row out and clears it.
 * xGetConstraintRawIterator wires the filter to its input, either the previous result or the whole
 * table.
 */
package com.velvevo.s.co.indexeur.mem;

import com.velvevo.s.fw.utils.HCollections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class XConstraintIndex extends XConstraint
implements Iterator {
  HIndex   fIndex   = null;

  Iterator fItPrec  = null;

  Object   fNext    = null;

  public Object next() {
    // hasNext is called only when nothing is parked, so repeated hasNext calls never skip a row.
    if ((fNext == null) && !hasNext()) {
      throw new NoSuchElementException();
    }
    Object ret = fNext;
    fNext = null;
    return ret;
  }

  public void remove() {
    throw new UnsupportedOperationException("Remove operation not supported in Intersect Sorted Iterators");
  }


  protected Iterator xGetConstraintRawIterator(HIndexeur pIdx, Iterator pPrec, int pNumTable) throws Exception {
    if ((pPrec != null) && (fOperator != 3)) {
      fItPrec = pPrec;
    }
    else {
      fItPrec = pIdx.fRawsById[pNumTable].iterator();
    }
    fNext = null;
    // operator 3 = union: filter the whole table, then merge with the previous result
    if (fOperator == 3) {
      fItPrec = pIdx.fRawsById[pNumTable].iterator();
      fNext = null;
      // The sorted merge relies on both inputs coming in id order, as the binary-searched
      // fRawsById lists do.
      return (HCollections.hUnionSortedIterator(pPrec, this));
    }
    else {
      if (pPrec == null) {
        fItPrec = pIdx.fRawsById[pNumTable].iterator();
      }
      else {
        fItPrec = pPrec;
      }
      fNext = null;
    }
    return this;
  }
}
