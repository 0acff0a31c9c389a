/*
 * Chooses one branch among Case tags by testing the variable against each Case value in order,
 * using the inherited column reference and comparator. The first passing Case renders its objects
 * and stops the search; the Else objects render only if none passes. xParseContent builds parallel
 * lists of case values and their parsed objects, sharing one index.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IWKspObject;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.XWindowOnSource;

import java.util.ArrayList;

public class WObjectSwitchVar extends WObjectIfVar {

  public static final String TAG_CASE = "Case";
  public static final String TAG_ELSE = "Else";

  protected ArrayList fValues = null;
  protected ArrayList fParsedObjects = null;

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    ArrayList pObjects = null;
    Object valueOfVar = fParent.wGetObject(pContextPage, fColumn);
    int i = 0;
    while (i < fValues.size()) {
      // A Case without a Value passes for any non-null variable, as in the parent test.
      if (xCompare(valueOfVar, (String) fValues.get(i))) {
        pObjects = (ArrayList) fParsedObjects.get(i);
        for (int j = 0; j < pObjects.size(); j++) {
          ((IWKspObject) pObjects.get(j)).hProceed(pContextPage);
        }
        break;
      }
      else
        i++;
    }
    // No matching case : Else branch
    if (i == fValues.size() && fObjects != null) {
      for (int j = 0; j < fObjects.size(); j++) {
        ((IWKspObject) fObjects.get(j)).hProceed(pContextPage);
      }
    }
  } // hProceed

  public void xParseContent() throws Exception {
    XWindowOnSource sourceContent = (XWindowOnSource) fParam.hGetValue("=C");
    ArrayList objectsParsed = sourceContent.fParser.hParse(sourceContent);
    fObjects = new ArrayList();
    WKspObjectParams objParams = null;
    String cnstrTag = null;
    fValues = new ArrayList();
    fParsedObjects = new ArrayList();
    for (int i = 0; i < objectsParsed.size(); i++) {
      objParams = (WKspObjectParams) objectsParsed.get(i);
      cnstrTag = (String) objParams.hGetValue("=T");
      // Tags other than Case and Else are ignored, and a second Else replaces the first.
      if (cnstrTag.equalsIgnoreCase(TAG_CASE)) {
        fValues.add(objParams.hGetIgnoreCase(PARAM_VALUE));
        fParsedObjects.add(xParse((XWindowOnSource) objParams.hGetValue("=C")));
      }
      else if (cnstrTag.equalsIgnoreCase(TAG_ELSE)) {
        fObjects = xParse((XWindowOnSource) objParams.hGetValue("=C"));
      }
    }
  }

}
