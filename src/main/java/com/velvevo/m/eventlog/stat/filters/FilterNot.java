/*
 * Negated conjunction that reuses FilterAnd's child list, so with no children it rejects every
 * entry.
 */
package com.velvevo.m.eventlog.stat.filters;

import com.velvevo.m.eventlog.stat.core.IFilter;
import com.velvevo.m.eventlog.stat.core.StatEntry;

public class FilterNot extends FilterAnd {

   public FilterNot(IFilter pParent) {
      super(pParent);
   }

   @Override
   public boolean eval(StatEntry pEntry) throws Exception {
      return !super.eval(pEntry);
   }
}
