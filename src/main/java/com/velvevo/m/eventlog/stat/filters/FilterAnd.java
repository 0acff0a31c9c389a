/*
 * Conjunction node: children are attached through addFilter, and eval requires every one of them
 * to accept the entry.
 */
package com.velvevo.m.eventlog.stat.filters;

import com.velvevo.m.eventlog.stat.core.IFilter;
import com.velvevo.m.eventlog.stat.core.StatEntry;

import java.util.ArrayList;
import java.util.List;

public class FilterAnd extends FilterBase {

   protected List<IFilter> fList = new ArrayList<IFilter>();

   public FilterAnd(IFilter pParent) {
      super(pParent);
   }

   @Override
   public boolean eval(StatEntry pEntry) throws Exception {
      // Stops at the first child that rejects; with no children the result is true.
      for (int i = 0; i < fList.size(); i++)
         if (!fList.get(i).eval(pEntry)) {
            return false;
         }
      return true;
   }
   
   @Override
   public void addFilter(IFilter pFilter) {
      fList.add(pFilter);
   }

}
