/*
 * Checks the conversions applied to attribute and request-parameter text: splitting into string
 * lists and joining back, reading ints with defaults, the shared date format, option flags and
 * small array edits with ArrayUtils.
 */
package eu.velvevo.commons.util.coder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.velvevo.commons.util.collections.ArrayUtils;
import eu.velvevo.commons.util.lang.Options;

import java.text.DateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Values read from attributes and request parameters, and written back the same way.
 */
class ObjectConverterTest {

  @Test
  void stringListsRoundTripThroughJoin() {
    String[] vResps = { "author", "reviewer", "owner" };
    // What ArrayUtils.join writes, getStringList without a separator splits back into the same
    // three items.
    assertArrayEquals(vResps, ObjectConverter.getStringList(ArrayUtils.join(vResps)));
    // With no separator, any run of blanks, tabs or newlines splits, and blanks at both ends yield
    // no empty item.
    assertArrayEquals(new String[] { "a", "b" }, ObjectConverter.getStringList("  a \t\n b "));
    // An empty string gives an empty array, while null gives null.
    assertArrayEquals(new String[0], ObjectConverter.getStringList(""));
    assertNull(ObjectConverter.getStringList(null));
    // Trace with ";": pieces are trimmed (" p 2" gives "p 2", inner space kept), and the empty
    // pieces between ";;" and after the last ";" are dropped.
    assertArrayEquals(new String[] { "p1", "p 2", "p3" }, ObjectConverter.getStringList("p1; p 2;;p3;", ";"));
    // A leading separator does not produce an empty first item.
    assertArrayEquals(new String[] { "x", "y" }, ObjectConverter.getStringList("/x/y", "/"));
  }

  @Test
  void numbersAndDates() throws Exception {
    // null reads as 0, an empty string as the given default, blanks around digits are trimmed, a
    // Long is narrowed, and non-numeric text throws NumberFormatException.
    assertEquals(0, ObjectConverter.getInt(null));
    assertEquals(1, ObjectConverter.getInt("", 1));
    assertEquals(42, ObjectConverter.getInt(" 42 ", 1));
    assertEquals(7, ObjectConverter.getInt(7L));
    assertThrows(NumberFormatException.class, () -> ObjectConverter.getInt("x"));

    DateFormat vFormat = ObjectConverter.sDateFormat.get();
    // A leap day with a T between date and time parses and formats back to the same text.
    Date vDate = vFormat.parse("2024-02-29T13:45:10");
    assertEquals("2024-02-29T13:45:10", vFormat.format(vDate));
  }

  @Test
  void optionsAndArrays() {
    // "TRUE" in capitals counts as true; null is neither true nor false.
    assertEquals(true, Options.isTrue("TRUE"));
    assertEquals(false, Options.isTrue(null));
    assertEquals(false, Options.isFalse(null));
    assertEquals(true, Options.isFalse(Boolean.FALSE));
    // A map is flattened into alternating key and value entries.
    assertArrayEquals(new Object[] { "digestPwd", true }, Options.mapToOptions(java.util.Map.of("digestPwd", true)));

    String[] vResps = { "a", "b", "c" };
    // splice takes an index, a count to remove and the items to insert; the second call still sees
    // a, b, c, so the first returned a new array and left vResps as it was.
    assertArrayEquals(new String[] { "x", "a", "b", "c" }, ArrayUtils.splice(vResps, 0, 0, new String[] { "x" }));
    assertArrayEquals(new String[] { "a", "c" }, ArrayUtils.splice(vResps, ArrayUtils.indexOf(vResps, "b"), 1, new String[0]));
    assertEquals(-1, ArrayUtils.indexOf(vResps, "z"));
  }
}
