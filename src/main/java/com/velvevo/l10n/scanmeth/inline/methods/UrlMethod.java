/*
 * Decodes command text from URL form encoding and encodes results back into it, using java.net
 * URLDecoder and URLEncoder. Both use the given charset, or UTF-8 when it is null.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlMethod extends MethodInlineBase {

  public UrlMethod() {
    super("url");
  }

  public UrlMethod(IL10nMethodInline pPrevious) {
    super("url", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // URLDecoder turns + into a space and reads %XX sequences as bytes in the charset. An unknown
    // charset name raises UnsupportedEncodingException, which is an IOException.
    return new StringBuilder(URLDecoder.decode(pCommand.toString(), pInputCharset != null ? pInputCharset : "UTF-8"));
  };

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // URLEncoder writes spaces as +, matching the + that the decoder turns back into spaces.
    return new StringBuilder(URLEncoder.encode(pResult.toString(), pOutputCharset != null ? pOutputCharset : "UTF-8"));
  };

}
