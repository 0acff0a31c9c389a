/*
 * Holds the parent link for all filters; building a filter with a non-null parent adds it as that
 * parent's child.
 */
package com.velvevo.m.eventlog.stat.filters;

import com.velvevo.m.eventlog.stat.core.IFilter;

public abstract class FilterBase implements IFilter {

   protected IFilter fParent = null;

   public FilterBase(IFilter pParent) {
      fParent = pParent;
      if (fParent != null)
         fParent.addFilter(this);
   }

   @Override
   public IFilter getParentFilter() {
      return fParent;
   }

}
