package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Attribut XSL à valeur calculée (attribute value template) : les accolades du texte y sont
 * doublées. L'échappement XML de l'attribut reste celui de la méthode xmlStr sous celle-ci.
 */
public class XslAttMethod extends MethodInlineBase {

  public XslAttMethod() {
    super("xslAtt");
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    for (int i = 0; i < pCommand.length(); i++) {
      char vC = pCommand.charAt(i);
      if (vC == '{' || vC == '}') {
        // Each brace must be followed by the same brace; "{}" is refused since '{' is followed by
        // '}'.
        if (i + 1 >= pCommand.length() || pCommand.charAt(i + 1) != vC) throw new IOException("xslAtt : single '" + vC + "' not allowed in " + pCommand);
        // One of each pair is kept: "{{x}}" gives "{x}".
        pCommand.deleteCharAt(i);
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    for (int i = 0; i < pResult.length(); i++) {
      char vC = pResult.charAt(i);
      // i++ skips the inserted brace, so "{x}" gives "{{x}}" and no more.
      if (vC == '{' || vC == '}') pResult.insert(i++, vC);
    }
    return pResult;
  }

}
