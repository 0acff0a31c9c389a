package com.velvevo.i8n.dictionaries;

import com.velvevo.i8n.II8nCommand;
import com.velvevo.i8n.II8nDictionary;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Base des dictionnaires : la locale des formats et la langue ISO par défaut des textes, chacune
 * déduite de l'autre si elle n'est pas fixée.
 */
public abstract class _DictionaryBase implements II8nDictionary {

  protected Locale fLocale = null;

  protected String fDefaultIsoLanguage = null;

  @Override
  public String getIsoLanguage(II8nCommand pCommand) {
    // The command is ignored: every command gets the same language.
    return fDefaultIsoLanguage;
  }

  public Locale getLocale() {
    return fLocale;
  }

  /**
   * Fixe la locale ; la langue ISO par défaut en est déduite ("fr-FR") si elle n'est pas fixée.
   */
  public void setLocale(Locale pLocale) {
    fLocale = pLocale;
    // The language is derived only when it is not yet set, so a later locale does not replace it.
    if (pLocale != null && fDefaultIsoLanguage == null) {
      fDefaultIsoLanguage = pLocale.getLanguage();
      // Locale.FRANCE gives "fr-FR"; Locale.FRENCH, which has no country, gives "fr".
      if (pLocale.getCountry().length() > 0) fDefaultIsoLanguage += "-" + pLocale.getCountry();
    }
  }

  public String getDefaultIsoLanguage() {
    return fDefaultIsoLanguage;
  }

  /**
   * Fixe la langue ISO par défaut ("langue-pays-variante") ; la locale en est déduite si elle
   * n'est pas fixée.
   */
  public void setDefaultIsoLanguage(String pLanguage) {
    fDefaultIsoLanguage = pLanguage;
    // An empty string sets the language without deriving a locale, and a locale already set is
    // kept.
    if (pLanguage != null && pLanguage.length() > 0 && fLocale == null) {
      // StringTokenizer skips empty tokens, and tokens after the third are ignored. For example,
      // "fr-FR" gives Locale("fr", "FR", "").
      StringTokenizer vTok = new StringTokenizer(pLanguage, "-");
      String vLang = vTok.nextToken();
      String vCountry = vTok.hasMoreTokens() ? vTok.nextToken() : "";
      String vVariant = vTok.hasMoreTokens() ? vTok.nextToken() : "";
      fLocale = new Locale(vLang, vCountry, vVariant);
    }
  }
}
