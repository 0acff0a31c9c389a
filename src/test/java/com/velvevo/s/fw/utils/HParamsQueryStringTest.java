/*
 * Checks that HParamsQueryString parses a query string into an ordered flat list of decoded
 * name/value pairs. It also checks that the list is rebuilt into a string that parses back equal.
 * HUrl is checked for splitting a URL into its path and decoded parameters.
 */
package com.velvevo.s.fw.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HParamsQueryStringTest {

  @Test
  void parsesEscapesAndRepeatedKeysThenRebuildsTheSameParams() {
    // The input holds '+' for a space, a percent-encoded '&' and '=', an empty segment between
    // '&&', UTF-8 percent escapes, and a name with no '='.
    HParamsQueryString vQs = new HParamsQueryString("facet=outline&q=a+b%26c%3Dd&&q=%C3%A9t%C3%A9&flag");
    assertEquals("outline", vQs.hGetValue("facet"));
    assertEquals("a b&c=d", vQs.hGetValue("q"));
    assertArrayEquals(new String[] { "a b&c=d", "été" }, vQs.hGetValues("q"));
    // A name without '=' gets the empty string, while an absent name gets null.
    assertEquals("", vQs.hGetValue("flag"));
    assertNull(vQs.hGetValue("absent"));
    assertNull(vQs.hGetValues("absent"));
    // 4 pairs: the empty segment adds none, and q counts twice.
    assertEquals(4, vQs.hCountParams());
    List<String> vNames = new ArrayList<>();
    for (Iterator<String> vIt = vQs.hGetParamNames(); vIt.hasNext();) vNames.add(vIt.next());
    // The names are distinct and in the order they first appear.
    assertEquals(List.of("facet", "q", "flag"), vNames);
    // Flat name/value list, as the Kotlin hint-ignore readers walk it.
    assertEquals(List.of("facet", "outline", "q", "a b&c=d", "q", "été", "flag", ""), vQs);

    String vBuilt = vQs.toString();
    // Spaces are rebuilt as %20 rather than '+', and 'flag' gains an '='.
    assertEquals("facet=outline&q=a%20b%26c%3Dd&q=%C3%A9t%C3%A9&flag=", vBuilt);
    // Equality compares the pair lists, so this holds only if the rebuilt string yields the same
    // pairs.
    assertEquals(vQs, new HParamsQueryString(vBuilt));

    Map<String, String[]> vMap = HParamsQueryString.hParseQueryString(vBuilt);
    // 3 keys, because the repeated q is one entry holding both values in order.
    assertEquals(3, vMap.size());
    assertArrayEquals(new String[] { "a b&c=d", "été" }, vMap.get("q"));
  }

  @Test
  void urlSplitsItsQueryStringIntoParams() throws Exception {
    HUrl vUrl = new HUrl("/s/svc?cdaction=Run&param=x%2Fy");
    assertEquals("/s/svc", vUrl.hGetUrlWithoutParams());
    assertEquals("x/y", vUrl.hGetValue("param"));
    // Equal although only one escapes '/' as %2F, so the comparison is on decoded values.
    assertEquals(vUrl, new HUrl("/s/svc?cdaction=Run&param=x/y"));
  }

}
