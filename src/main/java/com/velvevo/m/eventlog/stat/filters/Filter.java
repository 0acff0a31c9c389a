/*
 * Leaf filter that accepts an entry when any field with its code matches, comparing each value
 * (translated by the field manager when one is set) against a regular expression or an exact
 * string.
 */
package com.velvevo.m.eventlog.stat.filters;

import com.velvevo.m.eventlog.stat.IFieldMgr;
import com.velvevo.m.eventlog.stat.core.IFilter;
import com.velvevo.m.eventlog.stat.core.StatEntry;

import java.util.regex.Pattern;

public class Filter extends FilterBase {

   protected String fField = null;

   protected String fValue = null;

   protected Pattern fRegExp = null;

   protected IFieldMgr fFieldMgr = null;

   public Filter(IFilter pParent, String pField, IFieldMgr pFieldMgr, String pValue, String pRegExp) {
      super(pParent);
      fField = pField;
      fFieldMgr = pFieldMgr;
      fValue = pValue;
      // The pattern is compiled once here and, when present, takes precedence over fValue in eval.
      if (pRegExp != null)
         fRegExp = Pattern.compile(pRegExp);
   }

   @Override
   public boolean eval(StatEntry pEntry) throws Exception {
      StatEntry.Field vField;
      // Starts the enumeration on the entry; enumFieldsNext then yields each field with this code
      // until it returns null.
      pEntry.enumFieldsByCode(fField);
      String vValue;
      for (vField = pEntry.enumFieldsNext(); vField != null; vField = pEntry.enumFieldsNext()) {
         vValue = fFieldMgr != null ? fFieldMgr.translateValue(vField.getValue()) : vField.getValue();
         if (fRegExp != null) {
            // matches() needs the whole value to fit the pattern, and a null value never matches.
            if (vValue != null && fRegExp.matcher(vValue).matches()) {
               return true;
            }
         } else if (fValue != null && vValue != null) {
            if (fValue.equals(vValue)) {
               return true;
            }
         } else if (vValue == fValue) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * On ne fait pas partie d'un booléen
    */
   @Override
   public void addFilter(IFilter pFilter) {
   }

}
