package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.core.L10nUtils;

/**
 * Scanner d'un fichier properties écrit en UTF-8.
 */
public class PropertiesUtf8Scanner extends PropertiesScanner {

  @Override
  protected String xSourceCharset() {
    // Only the charset changes; line, key and continuation rules are inherited.
    return L10nUtils.CHARSET_UTF8;
  }

}
