/*
 * Splits an item reference into space, code, resource path and sub-item id, using the fSpace and
 * fCode fields inherited from HQCode plus two of its own. hParseUri clears all four fields,
 * refills them from the text and returns this. hParseUrl skips a scheme and its slashes, then
 * calls hParseUri.
 */
package com.velvevo.m.bdp.item;

public class HRes extends HQCode {
  protected String fUriRes = null;
  protected String fIdSubItem = null;

  public HRes() {
  }

  public HRes(String pSpace, String pCode, String pUriRes, String pIdSubItem) {
    fSpace = pSpace;
    fCode = pCode;
    fUriRes = pUriRes;
    fIdSubItem = pIdSubItem;
  }

  public final String hGetUriRes() {
    return fUriRes;
  }

  public final String hGetIdSubItem() {
    return fIdSubItem;
  }

  public HRes hParseUri(String pUri) throws Exception {
    return hParseUri(pUri, 0);
  }

  /**
   * Skips everything up to and including the first '/' at or after pStart. If no dot follows, the
   * rest is all space. Otherwise the space ends at the last '/' before the dot, and the code runs
   * to the next '/' or '#'. Trace "/a/b/x.doc/r#k": iStart 1, dot at 6, i 4, space "a/b", code
   * "x.doc", uriRes "/r" keeping its slash, sub-item "k".
   */
  public HRes hParseUri(String pUri, int pStart) throws Exception {
    fSpace = null;
    fCode = null;
    fUriRes = null;
    fIdSubItem = null;
    int iStart = Math.max(pUri.indexOf('/', pStart) + 1, pStart);
    int iPoint = pUri.indexOf('.', iStart);
    if (iPoint < 0) {
      if (iStart == 0) {
        fSpace = pUri;
      } else {
        fSpace = pUri.substring(iStart);
      }
    } else {
      int i = Math.max(pUri.lastIndexOf('/', iPoint), iStart - 1);
      fSpace = i < iStart ? "" : pUri.substring(iStart, i);
      int iSlash = pUri.indexOf('/', i + 1);
      if (iSlash > 0) {
        fCode = pUri.substring(i + 1, iSlash);
        int iDiese = pUri.indexOf('#', iSlash);
        if (iDiese > 0) {
          fUriRes = pUri.substring(iSlash, iDiese);
          fIdSubItem = pUri.substring(iDiese + 1).trim();
        } else {
          fUriRes = pUri.substring(iSlash).trim();
        }
      } else {
        iSlash = pUri.indexOf('#', i + 1);
        if (iSlash > 0) {
          fCode = pUri.substring(i + 1, iSlash);
          fIdSubItem = pUri.substring(iSlash + 1).trim();
        } else {
          fCode = pUri.substring(i + 1).trim();
        }
      }
    }
    return this;
  }

  /**
   * Extrait une h-ressource depuis une url : la suite de l'url après le protocole et les '/' qui le suivent est lue comme une uri.
   */
  public HRes hParseUrl(String pUrl) throws Exception {
    // With no ':' iColon starts at 0, so only leading slashes are skipped.
    int iColon = pUrl.indexOf(':') + 1;
    while (pUrl.charAt(iColon) == '/') {
      iColon++;
    }
    return hParseUri(pUrl, iColon);
  }
}
