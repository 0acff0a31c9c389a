package com.velvevo.i8n.dictionaries;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.core.I8nUtils;

import java.io.IOException;

/**
 * Un dictionnaire générique, qui produit le texte de la commande comme traduction.
 * <ul>
 * <li><strong>Filet de sécurité :</strong> Un tel dictionnaire écrit en fin de chaine de délégation permet de toujours retourner une traduction
 * quelle que soit la langue.
 * </ul>
 */
public class NaturalLanguageDictionary extends _DictionaryBase{
  @Override
  public CharSequence getLocalizedText(II8nCommand pCommand) throws IOException {
    // Takes the command's own text and formats it with this dictionary's locale, so a non-null
    // result comes back for any language whenever that text and the formatting give one.
    return I8nUtils.formatString(pCommand, pCommand.getNaturalText(), fLocale);
  }

  @Override
  public CharSequence getStaticLocalizedText(II8nCommand pCommand) throws IOException {
    // The static form gives the raw text without formatting.
    return pCommand.getNaturalText();
  }
}
