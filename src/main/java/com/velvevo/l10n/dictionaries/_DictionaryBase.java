/*
 * Keeps a locale and an ISO language tag in step: each setter derives the other value only while
 * that value is still null. getIsoLanguage returns the tag whatever the command.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;

import java.util.Locale;
import java.util.StringTokenizer;

public abstract class _DictionaryBase implements IL10nDictionary{

  protected Locale fLocale = null;

  protected String fDefaultIsoLanguage = null;
  
  @Override
  public String getIsoLanguage(IL10nCommand pCommand) {
    return fDefaultIsoLanguage;
  }

  public Locale getLocale() {
    return fLocale;
  }
  
  /**
   * A locale fr_CA yields fr-CA and a country-less locale de yields de, while a language that is
   * already set is kept.
   */
  public void setLocale(Locale pLocale) {
    fLocale = pLocale;
    if(pLocale != null && fDefaultIsoLanguage == null) {
      fDefaultIsoLanguage = fLocale.getLanguage();
      if(!fLocale.getCountry().isEmpty()) {
        fDefaultIsoLanguage += "-" + fLocale.getCountry();
      }
    }
  }
  
  public String getDefaultIsoLanguage() {
    return fDefaultIsoLanguage;
  }

  public void setDefaultIsoLanguage(String pLanguage) {
    this.fDefaultIsoLanguage = pLanguage;
    // The tag pt-BR becomes Locale("pt", "BR", ""), and a third dash-separated token becomes the
    // variant.
    if(pLanguage != null && !pLanguage.isEmpty() && fLocale == null) {
      StringTokenizer vTok = new StringTokenizer(pLanguage, "-");
      String vLang = vTok.nextToken();
      this.fLocale = new Locale(vLang,
        vTok.hasMoreTokens() ? vTok.nextToken() : "", 
        vTok.hasMoreTokens() ? vTok.nextToken() : "");
    }
  }
  
  
}
