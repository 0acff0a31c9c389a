package com.velvevo.l10n.scanmeth.inline.methods;

/**
 * Littéral XPath entre guillemets : un guillemet du texte y est doublé.
 */
public class XpathStrDQMethod extends XpathStrMethod {

  public XpathStrDQMethod() {
    // Same doubling rule as XpathStrMethod, with '"' as the quote.
    super("xpathStrDQ", '"');
  }

}
