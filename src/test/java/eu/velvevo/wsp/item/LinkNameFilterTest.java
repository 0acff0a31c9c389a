/*
 * Compiles link-name formulas with LinkNameFilter and matches names against them, covering or,
 * and, not, grouping, precedence and malformed input; a second test pins the results of empty And
 * and Or predicate lists.
 */
package eu.velvevo.wsp.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;

import org.junit.jupiter.api.Test;

/**
 * Link-name formulas (navigation of the item network) compiled by PredicateFormula with the
 * trait factory of LinkNameFilter.
 */
class LinkNameFilterTest {

  @Test
  void formulasCombineTraitsWithOrAndNot() {
    IPredicate<String> vOr = LinkNameFilter.compileFormula("ref | img");
    assertTrue(vOr.match("sc:ref.x"));
    assertTrue(vOr.match("img"));
    // "refs" does not match the trait ref, so a trait is not matched as a prefix of the name.
    assertFalse(vOr.match("refs"));

    IPredicate<String> vAnd = LinkNameFilter.compileFormula(" ref & !( img | xref ) ");
    assertTrue(vAnd.match("ref"));
    assertFalse(vAnd.match("ref.img"));
    assertFalse(vAnd.match("xref"));

    // Without parentheses & binds tighter than |.
    IPredicate<String> vPrec = LinkNameFilter.compileFormula("a | b & c");
    assertTrue(vPrec.match("a"));
    assertFalse(vPrec.match("b"));
    assertTrue(vPrec.match("b.c"));

    // An empty formula matches any name, while an unclosed parenthesis or two traits with no
    // operator between them are rejected.
    assertTrue(LinkNameFilter.compileFormula("").match("anything"));
    assertThrows(IllegalArgumentException.class, () -> LinkNameFilter.compileFormula("(ref | img"));
    assertThrows(IllegalArgumentException.class, () -> LinkNameFilter.compileFormula("ref img"));
  }

  @Test
  void emptyAndOrLists() {
    // An empty And is true and an empty Or is false, the usual neutral values of each operator.
    assertTrue(new PredicateUtils.PredicateAnd<String>().match("x"));
    assertFalse(new PredicateUtils.PredicateOr<String>().match("x"));
  }
}
