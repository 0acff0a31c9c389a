/*
 * Turns a template file into a flat list of tag descriptions. hCreateSource loads the file into a
 * byte buffer kept by the parser and returns a window over it. hParse then walks a window: plain
 * text between "<%" markers becomes a "=NOT_INTERPRETED" entry, and each tag becomes an entry
 * whose "=T" holds the tag name, whose other keys hold attributes, and whose "=C" holds a window
 * on the enclosed body. xFindNextKey does raw byte searches, and xFindNextWord tokenizes inside a
 * tag, reporting each token through fLastWordFind, so the two must be called in sequence on the
 * same parser. Windows made here point back to this parser and its current buffer, so
 * hCreateSource must run before any hParse.
 */
package com.velvevo.s.fw.ksp;

import com.velvevo.s.fw.log.HLogMgr;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * To parse the source code of an Ksp file. 
 * 
 */
public class HKspParser {

  private String fKeyBeginTag = "<%";
  private String fKeyEndTag = "%>";
  private String fKeyCloseObject = "/";

  private static String sKeyEqual = "=";

  private static String[] sKeyCoats = new String[] { "\"", "'" };

  private String fKeyEqual = sKeyEqual;
  /**
   * Spare bytes on each side of the file content. The tokenizer compares several bytes ahead of
   * its position without checking the window end, and these margins keep those reads inside the
   * array.
   */
  private int fMarginBegin = 10;
  private int fMarginEnd = 10;
  private byte[] fSource = null;
  private int fSourceLength = 0;
  private byte[] fByteBeginTag = null;
  private byte[] fByteEndTag = null;
  private byte[] fByteCloseObject = null;

  private static byte[] sByteEqual = sKeyEqual.getBytes();
  private static byte[][] sByteCoats = new byte[][] { sKeyCoats[0].getBytes(), sKeyCoats[1].getBytes() };

  /**
   * Last token read by xFindNextWord. The "=", "/" and "%>" tokens are stored as the very constant
   * strings above, so hParse tests them with ==, and a quoted "%>" (a new String) counts as an
   * ordinary word.
   */
  private String fLastWordFind = null;

  public HKspParser() {
    super();
    fByteBeginTag = fKeyBeginTag.getBytes();
    fByteEndTag = fKeyEndTag.getBytes();
    fByteCloseObject = fKeyCloseObject.getBytes();
  }

  public XWindowOnSource hCreateSource(File pFich) throws Exception {
    if (pFich.isFile()) {
      // The length is cast to int, so the whole file must fit in one array. The loop reads until
      // the content is full or the stream ends early.
      fSourceLength = (int) pFich.length();
      fSource = new byte[fSourceLength + fMarginBegin + fMarginEnd];
      FileInputStream lFluxFich = new FileInputStream(pFich);
      int lOffset = fMarginBegin;
      int lEnd = fMarginBegin + fSourceLength;
      // Reads the whole file between the margins
      while (lOffset < lEnd) {
        int lRead = lFluxFich.read(fSource, lOffset, lEnd - lOffset);
        if (lRead < 0) {
          break;
        }
        lOffset += lRead;
      }
      lFluxFich.close();
      return new XWindowOnSource(this , fMarginBegin, fMarginBegin + fSourceLength);
    } else {
      throw HLogMgr.hNewException("File " + pFich + " does not exist.");
    }
  }

  public byte[] hGetSource() {
    return fSource;
  }

  public ArrayList hParse(XWindowOnSource pWindow) throws Exception {
    ArrayList lTempListObjects = new ArrayList(); // ArrayList<WKspObjectParams>
    // A window made by another parser, or on an earlier buffer, is not parsed and yields an empty
    // list.
    if (pWindow.fParser.fSource != fSource) {
      HLogMgr.hNewException("Byte source between Window and Parser is not equal");
    } else {
      int lBegExpr = pWindow.fBegin;
      int lStartSearch = pWindow.fBegin;
      while (lStartSearch < pWindow.fEndExclude) {
        lBegExpr = lStartSearch;
        lStartSearch = xFindNextKey(lStartSearch, pWindow.fEndExclude, fByteBeginTag);
        // Text before the next "<%", or up to the window end when none is left, becomes one
        // uninterpreted entry.
        if (lBegExpr < lStartSearch) { // Il y a du Html avant la balise NOT_INTERPRETED
          XWindowOnSource lWHtm = null;
          if (lStartSearch < pWindow.fEndExclude) {
            lWHtm = new XWindowOnSource(this, lBegExpr, lStartSearch);
          } else {
            lWHtm = new XWindowOnSource(this, lBegExpr, pWindow.fEndExclude);
          }

          WKspObjectParams lParams = new WKspObjectParams();
          lParams.hPut("=T", "=NOT_INTERPRETED");
          lParams.hPut("=C", lWHtm);
          lTempListObjects.add(lParams);
        }
        // Si on n'est pas a la fin de la page, on lit l'objet
        if (lStartSearch < pWindow.fEndExclude) {
          lStartSearch = lStartSearch + fByteBeginTag.length;
          lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
          // An empty tag "<%%>" produces no entry, and the search resumes right after it.
          if (fLastWordFind != fKeyEndTag) { // S'il n'y a pas %>, on n'a pas une balise. On lit la balise
            WKspObjectParams lParams = new WKspObjectParams();
            lParams.hPut("=T", fLastWordFind);
            String lWord, lValue;
            boolean lCloseObject = false;
            lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
            // Reads attributes until "%>". A word followed by "=" takes the next token as its
            // value, a word alone gets "", and "/" marks the tag as self-closing. For <%Var
            // name="x"/%> this gives =T Var, name x, and no body.
            while (fLastWordFind != fKeyEndTag) {
              int lLoopStart = lStartSearch;
              if (fLastWordFind == fKeyCloseObject) {
                lCloseObject = true;
                lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
              } else {
                lWord = fLastWordFind;
                lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
                if (fLastWordFind == fKeyEqual) {
                  lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
                  lValue = fLastWordFind;
                  lParams.hPut(lWord, lValue);
                  lStartSearch = xFindNextWord(lStartSearch, pWindow.fEndExclude);
                } else {
                  lParams.hPut(lWord, "");
                }
              }
              // An unterminated tag ends in empty words at the window end that consume nothing, so
              // this progress check raises the error instead of looping forever.
              if (lStartSearch == lLoopStart) {
                throw HLogMgr.hNewException("Unexpected character or missing '" + fKeyEndTag + "' in tag '" + lParams.hGetValue("=T") + "'.");
              }
            } // Fin du while
            // A tag without "/" takes as its body everything up to the first matching close tag,
            // with no count of nested tags of the same name. For example, <%List a=b%>row<%/List%>
            // gives a=b and a body window over "row".
            if (!lCloseObject) {
              String sParamClose = fKeyBeginTag + fKeyCloseObject + lParams.hGetValue("=T") + fKeyEndTag;
              byte[] lByteCloseTag = sParamClose.getBytes();
              int lPosBegin = lStartSearch;
              lStartSearch = xFindNextKey(lPosBegin, pWindow.fEndExclude, lByteCloseTag);
              if (lStartSearch >= pWindow.fEndExclude) {
                throw HLogMgr.hNewException("Close tag '" + sParamClose + "' is missing.");
              } else {
                lParams.hPut("=C", new XWindowOnSource(this, lPosBegin, lStartSearch));
                lStartSearch = lStartSearch + lByteCloseTag.length;
              }
            }
            lTempListObjects.add(lParams);
          }
        }
      }
    }
    return lTempListObjects;
  }

  /**
   * Returns the index where pFind first starts, or pEndExclude when it is absent or empty. A match
   * may start just before the end and run past it.
   */
  public int xFindNextKey(int pBegin, int pEndExclude, byte[] pFind) {
    int lTrouve = -1;
    int lStartSearch = pBegin;
    int lFind = 0;
    while (lStartSearch < pEndExclude) {
      lTrouve = 0;  
      for (lFind=0; lFind < pFind.length; lFind++) {
        if (fSource[lStartSearch + lFind] != pFind[lFind]) {
          lTrouve = -1;
          break;
        }
      }
      if (lTrouve >= 0 && lFind > 0) {
        break;
      }
      lStartSearch++;
    }
    return lStartSearch;
  }

  public int xFindNextWord(int pBegin, int pEndExclude) throws Exception {
    int lStartSearch = pBegin;
    int lEndWord = pBegin;
    int lFind = 0;
    while (lStartSearch < pEndExclude) {
      // Skips spaces, control bytes and DEL. Java bytes are signed, so bytes above 127 are
      // negative and are skipped too.
      if ((fSource[lStartSearch] > ' ') & (fSource[lStartSearch] != 127)) { // DEL : 127
        break;
      } else {
        lStartSearch++;
      }
    }
    int lIndexTmp = lStartSearch;
    while (lFind < sByteEqual.length) {
      if (fSource[lIndexTmp + lFind] != sByteEqual[lFind]) {
        break;
      } else {
        lFind++;
      }
    }
    if (lFind == sByteEqual.length) {
      fLastWordFind = sKeyEqual;
      return lIndexTmp + lFind;
    } 
    
    lFind=0;
    lIndexTmp = lStartSearch;
    while (lFind < fByteCloseObject.length) {
      if (fSource[lIndexTmp + lFind] != fByteCloseObject[lFind]) {
        break;
      } else {
        lFind++;
      }
    }

    if (lFind == fByteCloseObject.length) {
      fLastWordFind = fKeyCloseObject;
      return lIndexTmp + lFind;
    } 
    
    lFind=0;
    lIndexTmp = lStartSearch;
    while (lFind < fByteEndTag.length) {
      if (fSource[lIndexTmp + lFind] != fByteEndTag[lFind]) {
        break;
      } else {
        lFind++;
      }
    }

    if (lFind == fByteEndTag.length) {
      fLastWordFind = fKeyEndTag;
      return lIndexTmp + lFind;
    } 
    
    // Quoted values run to the next identical quote with no escape, so they may hold spaces, "/"
    // or "=".
    int lCoat = 0;
    while (lCoat < sByteCoats.length) {
      lFind = 0;
      lIndexTmp = lStartSearch;
      while (lFind < sByteCoats[lCoat].length) {
        if (fSource[lIndexTmp + lFind] != sByteCoats[lCoat][lFind]) {
          break;
        } else {
          lFind++;
        }
      }
      if (lFind == sByteCoats[lCoat].length) {
        break;
      } else {
        lCoat++;
      }
    }
    if (lCoat < sByteCoats.length) { // On a trouve un mot à partir d'un coat
      int lBeginWord = lIndexTmp + sByteCoats[lCoat].length;
      lStartSearch = xFindNextKey(lBeginWord, pEndExclude, sByteCoats[lCoat]);
      if (lStartSearch >= pEndExclude) {
        throw HLogMgr.hNewException("End coat " + sKeyCoats[lCoat] + " is missing after " + new String(fSource, lIndexTmp, pEndExclude - lIndexTmp));
      } else {
        fLastWordFind = new String(fSource, lBeginWord, lStartSearch - lBeginWord);
        lStartSearch = lStartSearch + sByteCoats[lCoat].length;
      }
    } else {
      // A bare word stops at whitespace, "=", "/" or "%". So src=img/a.png reads as src, =, img,
      // then a "/" token, and such values need quotes.
      lEndWord = lStartSearch;
      while (lEndWord < pEndExclude) {
        if ((fSource[lEndWord] <= ' ')
          | (fSource[lEndWord] == 127)
          | (fSource[lEndWord] == sByteEqual[0])
          | (fSource[lEndWord] == fByteCloseObject[0])
          | (fSource[lEndWord] == fByteEndTag[0])) {
          break;
        }
        lEndWord++;
      }
      fLastWordFind = new String(fSource, lStartSearch, lEndWord - lStartSearch);
      lStartSearch = lEndWord;
    }
    return lStartSearch;
  }

}
