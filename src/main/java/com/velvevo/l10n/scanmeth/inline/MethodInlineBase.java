/*
 * Base for stackable text transforms, where each instance may wrap an earlier one held in
 * fPrevious. Decoding runs the wrapped method first and then this one's xDecodeCommand. Encoding
 * runs this one's xEncodeResult first and then the wrapped one, so the two directions unwind in
 * mirror order. The override queries only forward to the wrapped method, and answer null or 0 when
 * there is none. Subclasses change behaviour through the x-prefixed hooks, which return their
 * input unchanged by default.
 */
package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;

/**
 * On considère que les appels sont bien formés.
 */
public abstract class MethodInlineBase implements IL10nMethodInline {
  protected String fCode;
  protected IL10nMethodInline fPrevious = null;

  /**
   * Accepts three shapes. "?k=v&k2=v2;text" gives named params and then natural text.
   * "§value&k=v;text" is the same, except that the first value is stored under "uri". Anything
   * else is plain text, minus a leading ';'. For example, "?a=1&b=2;Hi" yields a and b with the
   * decoded values of 1 and 2, and the natural text "Hi". An empty builder yields a Command with
   * nothing set.
   */
  static public IL10nCommand defaultParseCommand(StringBuilder pCommand, ILocalizer pLocalizer) throws IOException {
    Command vCommand = new Command(pLocalizer);
    if (pCommand.length() > 0) {
      char vFirstC = pCommand.charAt(0);
      if (vFirstC == '?' || vFirstC == '§') {
        String vKey = null;
        int vStart = 1;
        int vIndex = vStart;
        int vLen = pCommand.length();
        // Scratch buffer shared by every decodeURI call; each result is turned into a String at
        // once, before the next call can reuse it.
        StringBuilder vTmpBuf = new StringBuilder();
        if (vFirstC == '§') {
          vKey = "uri";
        }
        for (; vIndex < vLen; vIndex++) {
          char vC = pCommand.charAt(vIndex);
          switch (vC) {
            case '&':
              // A segment with no '=' has no key, so nothing is stored for it; only the start
              // moves past the '&'.
              if (vKey != null) {
                vCommand.putParam(vKey, L10nUtils.decodeURI(pCommand, vStart, vIndex, vTmpBuf).toString());
              }
              vStart = vIndex + 1;
              vKey = null;
              break;
            case '=':
              vKey = L10nUtils.decodeURI(pCommand, vStart, vIndex, vTmpBuf).toString();
              vStart = vIndex + 1;
              break;
            case ';':
              if (vKey != null) {
                vCommand.putParam(vKey, L10nUtils.decodeURI(pCommand, vStart, vIndex, vTmpBuf).toString());
                vKey = null;
              }
              // Everything after the first ';' becomes natural text verbatim. Setting vIndex to
              // vLen stops the scan, so any '&' or '=' in that text is not parsed.
              vCommand.setNaturalText(pCommand.substring(vIndex + 1, pCommand.length()));
              vIndex = vLen;
              break;
          }
        }
        // Stores the last pair when the input ends without a closing '&' or ';', as in "?a=1".
        if (vKey != null) {
          vCommand.putParam(vKey, L10nUtils.decodeURI(pCommand, vStart, vLen, vTmpBuf).toString());
        }
      } else {
        if (vFirstC == ';') {
          vCommand.setNaturalText(pCommand.substring(1, pCommand.length()));
        } else {
          vCommand.setNaturalText(pCommand.toString());
        }
      }
    }
    return vCommand;
  }

  public MethodInlineBase(String pCode) {
    fCode = pCode;
  }
  public MethodInlineBase(String pCode, IL10nMethodInline pPrevious) {
    fCode = pCode;
    fPrevious = pPrevious;
  }

  @Override
  public String getCode() {
    return fCode;
  }
  @Override
  public IL10nFormat.InlineIdentifiers overrideInlineIdentifiers() {
    return fPrevious != null ? fPrevious.overrideInlineIdentifiers() : null;
  }
  @Override
  public char overrideMethodIdentifier() {
    return fPrevious != null ? fPrevious.overrideMethodIdentifier() : 0;
  }
  @Override
  public String overrideCharset() {
    return fPrevious != null ? fPrevious.overrideCharset() : null;
  }
  @Override
  public IL10nCommand overrideParseCommand(StringBuilder pCommand, ILocalizer pLocalizer) throws IOException {
    if (fPrevious != null) {
      return fPrevious.overrideParseCommand(pCommand, pLocalizer);
    } else {
      return null;
    }
  }
  @Override
  public IL10nCommand visitCommand(IL10nCommand pCommand) throws IOException {
    if (fPrevious != null) {
      pCommand = fPrevious.visitCommand(pCommand);
    }
    return xVisitCommand(pCommand);
  }
  protected IL10nCommand xVisitCommand(IL10nCommand pCommand) throws IOException {
    return pCommand;
  }

  @Override
  public StringBuilder decodeText(StringBuilder pCommand, String pInputCharset) throws IOException {
    if (fPrevious != null) {
      pCommand = fPrevious.decodeText(pCommand, pInputCharset);
    }
    return xDecodeCommand(pCommand, pInputCharset);
  }
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    return pCommand;
  }

  @Override
  public StringBuilder encodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    pResult = xEncodeResult(pResult, pOutputCharset);
    if (fPrevious != null) {
      pResult = fPrevious.encodeResult(pResult, pOutputCharset);
    }
    return pResult;
  }
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    return pResult;
  }
}
