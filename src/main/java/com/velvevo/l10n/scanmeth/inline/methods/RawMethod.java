package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

/**
 * Texte brut : la commande est lue et son résultat écrit sans échappement.
 */
public class RawMethod extends MethodInlineBase {

  public RawMethod() {
    // Overrides neither decoding nor encoding, so both use what MethodInlineBase provides.
    super("raw");
  }

}
