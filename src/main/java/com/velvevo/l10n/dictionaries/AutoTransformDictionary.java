package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dictionnaire sans entrées : le texte localisé est le texte naturel de la commande transformé par
 * une expression régulière (valueRegExp remplacée par valueReplacement). Une commande dont le texte
 * ne contient pas l'expression, ou hors du filtre d'uri, n'a pas d'entrée.
 */
public class AutoTransformDictionary extends _DictionaryBase {

  protected Pattern fFilterOnUri;

  protected Pattern fValueRegExp;

  protected String fValueReplacement;

  public void setFilterOnUri(Pattern pFilterOnUri) {
    fFilterOnUri = pFilterOnUri;
  }

  public void setValueRegExp(Pattern pValueRegExp) {
    fValueRegExp = pValueRegExp;
  }

  public void setValueReplacement(String pValueReplacement) {
    fValueReplacement = pValueReplacement;
  }

  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    String vValue = xTransform(pCommand);
    // Only the dynamic text goes through formatString with the dictionary locale. The static text
    // is the transformed value as is.
    return vValue != null ? L10nUtils.formatString(pCommand, vValue, fLocale) : null;
  }

  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    return xTransform(pCommand);
  }

  protected String xTransform(IL10nCommand pCommand) {
    String vText = pCommand.getNaturalText();
    if (vText == null || fValueRegExp == null) return null;
    if (fFilterOnUri != null) {
      // Même filtre que SimpleDictionary : l'uri de la commande, à défaut celle de la source.
      String vUri = (String) pCommand.getParam("uri");
      if (vUri == null) vUri = pCommand.getLocalizer().getUriSource();
      // When a filter is set but no uri is known, the command gets no entry.
      if (vUri == null || !fFilterOnUri.matcher(vUri).matches()) return null;
    }
    Matcher vMatcher = fValueRegExp.matcher(vText);
    // find() comes first so that a text with no match has no entry (null) instead of being
    // returned unchanged.
    if (!vMatcher.find()) return null;
    // A null replacement deletes every match: pattern "x" on "axb" gives "ab".
    return vMatcher.replaceAll(fValueReplacement != null ? fValueReplacement : "");
  }

}
