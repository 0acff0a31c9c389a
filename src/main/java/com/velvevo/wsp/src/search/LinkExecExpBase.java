package com.velvevo.wsp.src.search;

import com.velvevo.src.search.ISearchContext;
import com.velvevo.src.search.ISearchFunction;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.fw.util.lang.TunneledException;
import eu.velvevo.wsp.item.LinkNameFilter;

import java.util.regex.Pattern;

/**
 * Outils communs aux expressions exécutables qui suivent les liens entre items.
 */
public class LinkExecExpBase {

  /**
   * Compile le filtre des noms de liens que donne pFilter : un {@link Pattern} est une expression
   * régulière, une chaîne préfixée par "pattern:" aussi, toute autre chaîne est une formule de traits
   * (voir {@link LinkNameFilter}), comme pour le réseau des items. Une valeur vide ne filtre rien.
   */
  @SuppressWarnings("unchecked")
  public static IPredicate<String> compileLinkTraitFilter(ISearchFunction pFilter, ISearchContext.ISearchContextInternal pContext) {
    Object vValue;
    // evaluate throws checked exceptions; wrapping them spares callers from declaring them.
    try {
      vValue = pFilter.evaluate(pContext);
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
    // A compiled Pattern is passed as is rather than through its text.
    if (vValue instanceof Pattern) return LinkNameFilter.compileRegExp((Pattern) vValue);
    String vFilter = vValue != null ? vValue.toString() : "";
    // The prefix is tested before the empty case, so "pattern:" alone goes to compileRegExp with
    // an empty expression.
    if (vFilter.startsWith("pattern:")) return LinkNameFilter.compileRegExp(vFilter.substring("pattern:".length()));
    // Both null and "" accept every link name.
    if (vFilter.length() == 0) return IPredicate.PREDICATE_TRUE;
    return LinkNameFilter.compileFormula(vFilter);
  }
}
