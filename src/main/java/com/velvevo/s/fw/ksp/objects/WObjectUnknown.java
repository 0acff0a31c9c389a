/*
 * Prints a plain-text dump for an unrecognised tag: a heading line, then one line per parameter
 * showing key and value.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.WObject;
import com.velvevo.s.fw.ksp.XWindowOnSource;

import java.util.Enumeration;

public class WObjectUnknown extends WObject {

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    pContextPage.hGetOutput().println("Unknown Object : ");
    Enumeration enum1 = fParam.hGetKeysEnum();
    Enumeration enum2 = fParam.hGetValuesEnum();
    String key = null;
    Object value = null;
    String valueText = null;
    // Keys and values are read in step, one value taken per key, so both enumerations must list
    // entries in the same order.
    while (enum1.hasMoreElements()) {
      key = (String) enum1.nextElement();
      // The content entry holds a source window rather than a string, so the text it covers is
      // turned into a String first.
      if (key == "=C") {
        XWindowOnSource content = (XWindowOnSource) enum2.nextElement();
        valueText = new String(
            content.fParser.hGetSource(),
            content.fBegin,
            (content.fEndExclude - content.fBegin));
      }
      else {
        value = enum2.nextElement();
        valueText = (String) value;
      }
      pContextPage.hGetOutput().println(key + " : " + valueText);
    }
  }

}
