/*
 * Checks that CdmSerializer output parses back through CdmObjectBuilder to an equal map, that keys
 * holding syntax characters are refused, and that parseCdmOrJson reads both formats.
 */
package eu.velvevo.fw.syntax.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CdmTest {

  @Test
  void cdmWrittenIsReadBack() throws Exception {
    Map<String, Object> vObj = new LinkedHashMap<String, Object>();
    vObj.put("code", "it's");
    vObj.put("list", Arrays.asList("1", "2"));
    vObj.put("sub", new LinkedHashMap<String, Object>(Map.of("a", "(x)")));
    StringBuilder vCdm = new StringBuilder();
    CdmSerializer.serializeCdmObject(vObj, vCdm);

    // A quote inside a value is doubled, the list runs from * to - with . between items, and the
    // nested map sits in parentheses; quoting keeps (x) literal.
    assertEquals("(code'it''s'list*'1'.'2'-sub(a'(x)'))", vCdm.toString());
    assertEquals(vObj, CdmObjectBuilder.parseCdm(vCdm));
  }

  @Test
  void keyTheParserCannotReadIsRefused() throws Exception {
    // Each key holds a character the written form uses as syntax, so serializing it must throw.
    for (String vKey : new String[] { "a(b", "it's", "a-b", "a*", "a b" }) {
      Map<String, Object> vObj = new LinkedHashMap<String, Object>(Map.of(vKey, "x"));
      assertThrows(Exception.class, () -> CdmSerializer.serializeCdmObject(vObj, new StringBuilder()), vKey);
    }
  }

  @Test
  void cdmOrJsonReadsBoth() throws Exception {
    assertEquals(Map.of("a", "x", "b", List.of("1")), CdmObjectBuilder.parseCdmOrJson("a'x'b*'1'-"));
    // JSON numbers come back as Long, so 1 must match 1L.
    assertEquals(Map.of("a", "x", "b", List.of(1L)), CdmObjectBuilder.parseCdmOrJson(" {\"a\":\"x\",\"b\":[1]}"));
  }
}
