/*
 * Repeats its children once per element of a list stored in the page's user variables, and exposes
 * the current element to descendants through wGetObject. wInitiate fixes the list name and the
 * derived index name. xParseContent sorts the parsed content into plain children and optional line
 * templates. hProceed registers a fresh index object and advances it while rendering. Nested
 * objects such as the row counter, the index printer and variable outputs read the list, the index
 * and the current row back through this container.
 */
package com.velvevo.s.fw.ksp.objects;

import com.velvevo.s.fw.ksp.HKspContextPage;
import com.velvevo.s.fw.ksp.IHKspObjectConstructor;
import com.velvevo.s.fw.ksp.IWKspObject;
import com.velvevo.s.fw.ksp.IWKspObjectContainer;
import com.velvevo.s.fw.ksp.WIndex;
import com.velvevo.s.fw.ksp.WKspObjectParams;
import com.velvevo.s.fw.ksp.WObjectContainer;
import com.velvevo.s.fw.ksp.XWindowOnSource;
import com.velvevo.s.fw.log.HLogMgr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WObjectList extends WObjectContainer {

  public static final String PARAM_TYPE_LIST = "type";
  public static final String TYPE_LIST_ROWS = "rows";
  public static final String TYPE_LIST_COLUMNS = "columns";
  /**
   * wInitiate normalises this to one of the two type constants, which is why the code compares it
   * with ==.
   */
  protected String fParamType = null;

  public static final String PARAM_NAME = "name";
  protected String fVarCode = null;

  /**
   * Name of the user variable holding this list's WIndex: the list name plus ".idx", e.g.
   * "orders.idx".
   */
  protected String fCurrentIndexCode = null;

  // Tag lines
  public static final String LINE = "Line";
  public static final String LINE_PAIR = "LinePair";
  public static final String LINE_IMPAIR = "LineImpair";
  public static final String LINE_IF_NULL = "IfNull";
  public static final String LINE_HEADER = "Header";
  public static final String LINE_FOOTER = "Footer";

  // Lines
  protected boolean fUseLines = false;
  /**
   * Filled by xParseContent; header, footer and IfNull stay null when their tag is absent.
   */
  protected ArrayList fLineHeader = null;
  protected ArrayList fLineFooter = null;
  protected ArrayList fLinePair = null;
  protected ArrayList fLineImpair = null;
  protected ArrayList fLineIsNull = null;

  public void hProceed(HKspContextPage pContextPage) throws Exception {
    if (fParamType == TYPE_LIST_ROWS) {
      List list = (List) pContextPage.hGetUserVars().hGetVar(fVarCode);
      if (list == null) {
        pContextPage.hGetOutput().print(
            "<p><b>Error :</b> List '" + fVarCode
                + "' is missing in the context page.</p>");
      }
      else {
        WIndex idx = new WIndex();
        // The index object is registered before any child runs, replacing one left by an earlier
        // pass, so children can read the position while rows are rendered.
        pContextPage.hGetUserVars().hAddOrReplaceVar(fCurrentIndexCode, idx);
        // Gestion des lines
        if (fUseLines) {
          // Type IfNull
          if (list.size() == 0 && fLineIsNull != null) {
            // IfNull content replaces the whole output only for an empty list. An empty list
            // without IfNull still falls to the branch below and renders header and footer around
            // zero rows.
            for (int i = 0; i < fLineIsNull.size(); i++) {
              ((IWKspObject) fLineIsNull.get(i)).hProceed(pContextPage);
            }
          }
          else {
            // Type Header
            if (fLineHeader != null) {
              for (int i = 0; i < fLineHeader.size(); i++) {
                ((IWKspObject) fLineHeader.get(i)).hProceed(pContextPage);
              }
            }
            // Type Pair Impair
            idx.fIndex = 0;
            // Each pass renders an even position with the pair template and the next odd one with
            // the impair template. For three rows: pair at 0, impair at 1, pair at 2; the index
            // then reaches 3, impair is skipped, and the loop stops at 4.
            while (idx.fIndex < list.size()) {
              for (int i = 0; i < fLinePair.size(); i++) {
                ((IWKspObject) fLinePair.get(i)).hProceed(pContextPage);
              }
              idx.fIndex++;
              if (idx.fIndex < list.size()) {
                for (int i = 0; i < fLineImpair.size(); i++) {
                  ((IWKspObject) fLineImpair.get(i)).hProceed(pContextPage);
                }
              }
              idx.fIndex++;
            }
            // Type Footer
            if (fLineFooter != null) {
              for (int i = 0; i < fLineFooter.size(); i++) {
                ((IWKspObject) fLineFooter.get(i)).hProceed(pContextPage);
              }
            }
          }
        }
        else {
          idx.fIndex = 0;
          while (idx.fIndex < list.size()) {
            for (int i = 0; i < fObjects.size(); i++) {
              ((IWKspObject) fObjects.get(i)).hProceed(pContextPage);
            }
            idx.fIndex++;
          }
        }
      }
    }
    else {
      // Only the rows type is rendered; any other type publishes an exception through the log
      // manager and produces no output.
      HLogMgr.hPublishException(HLogMgr.hNewException("Type list " + fParamType
          + " non développé dans WObjectList"));
    }
  }// hProceed

  /**
   * Renvoie le nombre de lignes de la liste courante.
   */
  public int wGetCountRows(HKspContextPage pContextPage) {
    int result = 0;
    // For the rows type, the count is the size of the list found under the list name in the user
    // variables; other types return 0.
    if (fParamType == TYPE_LIST_ROWS) {
      List vector = (List) pContextPage.hGetUserVars().hGetVar(fVarCode);
      result = vector.size();
    }
    return result;
  }// wGetCountRows

  /**
   * Renvoie l'index de la ligne courante de la liste
   */
  public int wGetCurrentIndex(HKspContextPage pContextPage) {
    WIndex wIdx = (WIndex) pContextPage.hGetUserVars().hGetVar(fCurrentIndexCode);
    return wIdx.fIndex;
  }// wGetCurrentIndex

  /**
   * @see com.velvevo.s.fw.ksp.WObjectContainer#wGetObject(HKspContextPage,Object)
   */
  public Object wGetObject(HKspContextPage pContextPage, Object pKey) {
    Object obj = null;
    if (fParamType == TYPE_LIST_ROWS) {
      List list = (List) fParent.wGetObject(pContextPage, fVarCode);
      int idx = ((WIndex) fParent.wGetObject(pContextPage, fCurrentIndexCode)).fIndex;
      // An index at or past the end gives no row, as happens in the footer once the pair/impair
      // loop has stepped beyond the last element.
      if (list.size() > idx) {
        Object row = list.get(idx);
        // A null key returns the whole row. Otherwise a Map is looked up by key, while an array or
        // List takes the key as a decimal index string, e.g. key "2" gives the third element.
        if (pKey == null) {
          obj = row;
        }
        else {
          if (row instanceof Map)
            obj = ((Map) row).get(pKey);
          else if (row.getClass().isArray())
            obj = Array.get(row, Integer.parseInt((String) pKey));
          else if (row instanceof List)
            obj = ((List) row).get(Integer.parseInt((String) pKey));
        }
      }
      // When the row yields nothing (missing key, null value or a row of another type), the lookup
      // falls back to the inherited container lookup.
      if (obj == null) {
        obj = super.wGetObject(pContextPage, pKey);
      }
    }
    else {
      HLogMgr.hPublishException(HLogMgr.hNewException("Type list " + fParamType
          + " non développé dans WObjectList"));
    }
    return obj;
  }// wGetObject

  public void wInitiate(IWKspObjectContainer pParent, WKspObjectParams pParam)
      throws Exception {
    super.wInitiate(pParent, pParam);
    fParamType = pParam.hGetIgnoreCase(PARAM_TYPE_LIST);
    if (fParamType == null) {
      fParamType = TYPE_LIST_ROWS;
    }
    else {
      if (fParamType.equalsIgnoreCase(TYPE_LIST_ROWS))
        fParamType = TYPE_LIST_ROWS;
      else if (fParamType.equalsIgnoreCase(TYPE_LIST_COLUMNS))
        fParamType = TYPE_LIST_COLUMNS;
      else
        // Default TYPE_LIST
        fParamType = TYPE_LIST_ROWS;
    }
    fVarCode = pParam.hGetIgnoreCase(PARAM_NAME);
    fCurrentIndexCode = fVarCode.concat(".idx");
  }// wInitiate

  public void xParseContent() throws Exception {
    XWindowOnSource sourceContent = (XWindowOnSource) fParam.hGetValue("=C");
    ArrayList objectsParsed = sourceContent.fParser.hParse(sourceContent);
    fObjects = new ArrayList();
    WKspObjectParams objParams = null;
    String cnstrTag = null;
    IHKspObjectConstructor constructor = null;
    for (int i = 0; i < objectsParsed.size(); i++) {
      objParams = (WKspObjectParams) objectsParsed.get(i);
      cnstrTag = (String) objParams.hGetValue("=T");
      // Lines management
      if (cnstrTag.equalsIgnoreCase(LINE)) {
        // A Line tag uses one template for both parities. A later LinePair or LineImpair tag
        // replaces just that side, while a later Line replaces both.
        fLinePair = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fLineImpair = fLinePair;
        fUseLines = true;
      }
      else if (cnstrTag.equalsIgnoreCase(LINE_PAIR)) {
        fLinePair = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fUseLines = true;
      }
      else if (cnstrTag.equalsIgnoreCase(LINE_IMPAIR)) {
        fLineImpair = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fUseLines = true;
      }
      else if (cnstrTag.equalsIgnoreCase(LINE_IF_NULL)) {
        fLineIsNull = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fUseLines = true;
      }
      else if (cnstrTag.equalsIgnoreCase(LINE_FOOTER)) {
        fLineFooter = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fUseLines = true;
      }
      else if (cnstrTag.equalsIgnoreCase(LINE_HEADER)) {
        fLineHeader = xParse((XWindowOnSource) objParams.hGetValue("=C"));
        fUseLines = true;
      }

      else {
        constructor = fLibrary.hGetInstance(cnstrTag);
        fObjects.add(constructor.wInstantiate(this, objParams));
      }
    }
    // When templates are used, a parity without its own template renders the plain children; e.g.
    // with only LinePair defined, odd rows show the untagged objects.
    if (fUseLines) {
      if (fLinePair == null)
        fLinePair = fObjects;
      if (fLineImpair == null)
        fLineImpair = fObjects;

    }
  }// xParseContent

}// WObjectList
