/*
 * Translates a command by looking up its key in fMap, and returns null when the URI filter rejects
 * the command or no entry exists. getLocalizedText runs the stored value through
 * L10nUtils.formatString with the inherited locale, while getStaticLocalizedText returns it
 * unformatted. The Map methods delegate to fMap, which is how builders such as ScDicBuilder fill
 * in the entries.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Les clefs et valeurs sont libres, pas ou peu d'intelligence dans cet objet (juste un filtre sur l'urisource...)
 * Basé sur un Map. Clef : le nt. Value : la trad
 */
public class SimpleDictionary extends _DictionaryBase implements Map<String, String>{

  protected HashMap<String, String> fMap = new HashMap<>();

  /**
   * Null means every command is accepted; otherwise the command's URI must match the whole
   * pattern.
   */
  protected Pattern fFilterOnUri;

  public Pattern getFilterOnUri() {
    return fFilterOnUri;
  }

  public void setFilterOnUri(Pattern pFilterOnUri) {
    this.fFilterOnUri = pFilterOnUri;
  }

  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    if (isEnabled(pCommand)) {
      // An explicit key parameter takes precedence; without one, the command's natural text itself
      // is the lookup key.
      String vKey = (String)pCommand.getParam("key");
      if(vKey == null) {
        vKey = pCommand.getNaturalText();
      }
      String vValue = fMap.get(vKey);
      return vValue != null ? L10nUtils.formatString(pCommand, vValue, fLocale) : null;
    } else return null;
  }

  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    if (isEnabled(pCommand)) {
      String vKey = (String)pCommand.getParam("key");
      if(vKey == null) {
        vKey = pCommand.getNaturalText();
      }
      String vValue = fMap.get(vKey);
      return vValue;
    } else return null;
  }

  /**
   * The URI comes from the command's uri parameter, or else from the localizer's source URI, and
   * with a filter set and neither available the dictionary stays disabled. matches() requires the
   * full URI to fit, so a filter of .*\.xml accepts a/b.xml but rejects a/b.xml.bak.
   */
  protected boolean isEnabled(IL10nCommand pCommand) throws IOException {
    if (fFilterOnUri != null) {
      String vUri = (String)pCommand.getParam("uri");
      if (vUri == null) {
        vUri = pCommand.getLocalizer().getUriSource();
      }
      if (vUri == null) {
        return false;
      }
      if (!fFilterOnUri.matcher(vUri).matches()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void clear() {
    fMap.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    return fMap.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return fMap.containsValue(value);
  }

  @Override
  public Set<java.util.Map.Entry<String, String>> entrySet() {
    return fMap.entrySet();
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash code are those of the backing map, so the dictionary compares equal to a
    // plain map with the same entries.
    return fMap.equals(o);
  }

  @Override
  public String get(Object key) {
    return fMap.get(key);
  }

  @Override
  public int hashCode() {
    return fMap.hashCode();
  }

  @Override
  public boolean isEmpty() {
    return fMap.isEmpty();
  }

  @Override
  public Set<String> keySet() {
    return fMap.keySet();
  }

  @Override
  public String put(String key, String value) {
    return fMap.put(key, value);
  }

  @Override
  public void putAll(Map<? extends String, ? extends String> m) {
    fMap.putAll(m);
  }

  @Override
  public String remove(Object key) {
    return fMap.remove(key);
  }

  @Override
  public int size() {
    return fMap.size();
  }

  @Override
  public String toString() {
    return fMap.toString();
  }

  @Override
  public Collection<String> values() {
    return fMap.values();
  }

}
